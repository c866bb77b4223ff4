/*
 * A proxy cache DTO that keeps a patient id in index value 1 and a unique id in index value 2. Its
 * creator builds this type when rows are fetched. The constants PatientID and UniqueID are 2 and
 * 3, which differ from the index slots 1 and 2 that the accessors use.
 */
package com.lanbelor.proxy.cache;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.proxy.ProxyCachDto;

public class ProxyPolicySetCacheDto extends ProxyCachDto {
	private static DtoCreatorInterface dtoCrea = new DtoCreatorInterface() {
		public DtoBase newDto() {
			return new ProxyPolicySetCacheDto();
		}};
	
	public static final int PatientID = 2;
	public static final int UniqueID = 3;
	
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
	
	/** @return the dtoCrea */
	public static DtoCreatorInterface getDtoCrea() {
		return dtoCrea;
	}
	

}
