/*
 * Typed accessors for the DICOM header row of an instance over DtoBase columns 1 to 4: the owning
 * instance and series keys, the raw header bytes and the SOP instance UID.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * The DICOM header of an instance (table DCMHEADER).
 */
public class DcmHeaderDto extends DtoBase
{
	public DcmHeaderDto()
	{
		super(DtoCreatorFacArchive.DCM_HEADER);
	}

	public String getInstancePK()
	{
		return str(1);
	}

	public void setInstancePK(String value)
	{
		set(1, value);
	}

	public String getSeriesPK()
	{
		return str(2);
	}

	public void setSeriesPK(String value)
	{
		set(2, value);
	}

	/**
	 * The header is returned as stored raw bytes; nothing here parses it.
	 */
	public byte[] getDCMHeader()
	{
		return bytes(3);
	}

	public void setDCMHeader(byte[] value)
	{
		set(3, value);
	}

	public String getSopInstanceUID()
	{
		return str(4);
	}

	public void setSopInstanceUID(String value)
	{
		set(4, value);
	}
}
