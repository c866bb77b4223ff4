/*
 * Handle type for PixPatientDto, bound to the same PIX_PATIENT creator constant as the DTO.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

/**
 * Handle of PixPatientDto (table PIXPAT).
 */
public class PixPatientDtoHandle extends DTOBaseHandle
{
	public PixPatientDtoHandle()
	{
		super(DtoCreatorFacPIX.PIX_PATIENT);
	}
}
