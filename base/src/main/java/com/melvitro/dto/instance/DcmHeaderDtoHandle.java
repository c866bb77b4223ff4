/*
 * Ties the generic DTOBaseHandle to DtoCreatorFacArchive.DCM_HEADER, the same key DcmHeaderDto
 * passes to DtoBase, so both work on one table definition.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of DcmHeaderDto (table DCMHEADER).
 */
public class DcmHeaderDtoHandle extends DTOBaseHandle
{
	public DcmHeaderDtoHandle()
	{
		super(DtoCreatorFacArchive.DCM_HEADER);
	}
}
