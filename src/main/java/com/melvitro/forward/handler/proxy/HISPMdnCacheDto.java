/*
 * Cache record that links an initial mail message id to the id of the message forwarded for it,
 * the mail address that should receive the MDN, and a processing status, all stored in
 * ProxyCachDto's generic index values. The setters map onto index values 1 to 4: initial id,
 * forwarded id, MDN address and status. newDto stamps the update time and the HispMdn standard but
 * leaves the status unset, so the caller must set one of the Status_ values itself.
 */
package com.melvitro.forward.handler.proxy;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.Date;

/**
 * MessageID Cache
 * one entry for MessageID and MdnMailAddress entry, used for correlate Hisp Mdn Aab Notiuformations to process Msg
 * 
 */
public class HISPMdnCacheDto extends ProxyCachDto
{
	
	/**
	 * Factory returned by getDtoCrea so that generic DTO code can create instances of this type.
	 */
	private static DtoCreatorInterface dtoCrea	= new DtoCreatorInterface() {		public DtoBase newDto(){			return new HISPMdnCacheDto();		}	};
	
	//index for Intial MessageID
	public static final int T_InitialMessageID = 2;
	public static final int T_ForardedMessageID = 3;
	
	//Constant Status
	public static final String Status_NEW="NEW";
	public static final String Status_PROCESSED="PROCESSED";
	public static final String Status_DISPLAYED="DISPLAYED";

	/**
	 * Status values are plain strings compared by callers; PROCESSED_DISPLAYED is a separate value
	 * and is not derived from PROCESSED or DISPLAYED.
	 */
	public static final String Status_PROCESSED_DISPLAYED="PROCESSED_DISPLAYED";
	
	public void setInitialMessageID(String initialMessageID)
	{
		this.setIndexValue1(initialMessageID);
	}
	public String getInitialMessageID()
	{
		return this.getIndexValue1();
	}

	public void setForardedMessageID(String forardedMessageID)
	{
		this.setIndexValue2(forardedMessageID);
	}
	public String getForardedMessageID()
	{
		return this.getIndexValue2();
	}


	public void setInitialMdnMailAdr(String initialMdnMailAdr)
	{
		this.setIndexValue3(initialMdnMailAdr);
	}

	public String getInitialMdnMailAdr()
	{
		return this.getIndexValue3();
	}
	
	public void setStatus(String status)
	{
		this.setIndexValue4(status);
	}
	public String getStatus()
	{
		return this.getIndexValue4();
	}
	

	public static DtoCreatorInterface getDtoCrea()
	{
		return dtoCrea;
	}

	/**
	 * The arguments fill index values 1, 2 and 3; the status in index value 4 stays unset.
	 */
	public static HISPMdnCacheDto newDto(String initialMsgId, String forwardedMsgId, String initialMdnMailAdr)
	{
		HISPMdnCacheDto dto = new HISPMdnCacheDto();
		dto.setLastUpd(new Date());
		dto.setStandard("HispMdn");
		dto.setInitialMessageID(initialMsgId);
		dto.setInitialMdnMailAdr(initialMdnMailAdr);
		dto.setForardedMessageID(forwardedMsgId);

		return dto;
	}
	
}
