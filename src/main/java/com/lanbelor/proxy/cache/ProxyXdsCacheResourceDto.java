/*
 * Gives XDS cache entries named accessors over the generic index values of the cache DTO, and a
 * creator that produces fresh instances for code that builds DTOs generically.
 */
package com.lanbelor.proxy.cache;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.proxy.ProxyCachDto;

/**
 * XDS attribute cache entry (standard "XDS", data type XDS_DOC or XDS_SUBSET): the entry UUID is
 * the ID, patient ID is kept in index value 1, unique ID in index value 2, class code in index
 * value 3, the patient ID of the Spirit transaction in index value 4 and the home community ID in
 * index value 5. The data buffer holds the serialized InterceptorResource.
 */
public class ProxyXdsCacheResourceDto extends ProxyCachDto {
	/**
	 * Each newDto call returns a new, empty instance; getDtoCrea hands out this shared creator.
	 */
	private static DtoCreatorInterface dtoCrea = new DtoCreatorInterface() {
		public DtoBase newDto() {
			return new ProxyXdsCacheResourceDto();
		}};

	/**
	 * Lookup indexes (field indexes of the PCA dto).
	 */
	public static final int ID = 1;
	/**
	 * Each lookup constant is one above the index value its accessors use, e.g. PatientID is 2
	 * while setPatientID writes index value 1.
	 */
	public static final int PatientID = 2;
	public static final int UniqueID = 3;
	public static final int ClassCode = 4;
	public static final int SpiritTransactionPatientID = 5;
	public static final int HcID = 6;

	/**
	 * The accessors only redirect to the numbered index values, so two accessors on the same slot
	 * would overwrite each other; each field here has its own.
	 */
	public void setPatientID(String patID){
		this.setIndexValue1(patID);
	}

	public String getPatientID(){
		return this.getIndexValue1();
	}

	public void setUniqueID(String uniqueID){
		this.setIndexValue2(uniqueID);
	}

	public String getUniqueID(){
		return this.getIndexValue2();
	}

	public void setClassCode(String classCode){
		this.setIndexValue3(classCode);
	}

	public String getClassCode(){
		return this.getIndexValue3();
	}

	public void setSpiritTransactionPatientID(String patID){
		this.setIndexValue4(patID);
	}

	public String getSpiritTransactionPatientID(){
		return this.getIndexValue4();
	}

	public void setHcID(String hcID){
		this.setIndexValue5(hcID);
	}

	public String getHcID(){
		return this.getIndexValue5();
	}

	/** @return the dtoCrea */
	public static DtoCreatorInterface getDtoCrea() {
		return dtoCrea;
	}
}
