/*
 * Stores a byte payload as one proxy cache row and finds it again by its generated ID. storeDto
 * builds the row, keys it by data type plus a fresh UUID, and inserts it through the
 * ProxyCacheDbManag singleton. The returned DTO's getID is the key that getFormManagerDto later
 * takes, and delete removes the same row.
 */
package com.lanbelor.proxy.cache;

import com.lanbelor.soap.util.UUIDFactory;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;
import java.util.Date;

public class FormManagerCacheDto extends ProxyCachDto {
	/**
	 * Creator passed to the lookup so that fetched rows are built as this type, which the cast in
	 * getFormManagerDto relies on.
	 */
	private static DtoCreatorInterface dtoCrea = new DtoCreatorInterface() {
		public DtoBase newDto() {
			return new FormManagerCacheDto();
		}};
		
	/**
	 * Index number handed to getPorxyCacheDtos when searching by ID.
	 */
	public static final int T_ID = 2;
		
	public void setID(String patID){
		this.setIndexValue1(patID);
		
	}
	
	public String getID(){
		return this.getIndexValue1();
	}

	/** @return the dtoCrea */
	public static DtoCreatorInterface getDtoCrea() {
		return dtoCrea;
	}
	
	public enum FormManagerCacheDataTypes {
		Prepop,
		Context		
	}
	
	/**
	 * Null data is logged and nothing is inserted, so callers must handle a null return.
	 */
	public static FormManagerCacheDto storeDto(FormManagerCacheDataTypes fType,byte[] data,ArchiveLogMessage log) throws Exception {
		if (data == null) {
			log.info("FormManagerCacheDto storeDto (" + fType + ") - data is NULL - do not store ");
			return null;
		}
		
		// Holds the start time, and the final log line reports the elapsed milliseconds.
		long stop = System.currentTimeMillis();
		FormManagerCacheDto dto = new FormManagerCacheDto();
		dto.setLastUpd(new Date());
		dto.setStandard("FormManag");
		// For example, Prepop becomes "Prepop_" followed by a new UUID, so each call creates a new
		// key rather than replacing an earlier row.
		dto.setID(fType + "_" + UUIDFactory.getInstance().newUUID());
		// Bytes are turned into text with the platform default charset.
		dto.setDataBuffer(new String(data));
		ProxyCacheDbManag.instance().insert(dto, log);
		log.info("FormManagerCacheDto storeDto (" + fType + ") - done in :" + (System.currentTimeMillis() - stop));
		return dto;
	}
	
	public void delete(ArchiveLogMessage log) throws Exception  {
		ProxyCacheDbManag.instance().delete(this, log);
	}
	
	public static FormManagerCacheDto getFormManagerDto(String patID,ArchiveLogMessage log) throws Exception {
		ArrayList<ProxyCachDto> dtos = ProxyCacheDbManag.instance().getPorxyCacheDtos(
				T_ID,
				patID,
				getDtoCrea(),
				log);
			// More than one row for an ID raises IllegalArgumentException; no rows gives null.
			if (dtos.size() > 1) {
				throw new IllegalArgumentException("getFormManagerDto should only return one DTO");
			}
			if (dtos.size() == 0) {
				return null;
			}
			return (FormManagerCacheDto)dtos.get(0);
	}

}
