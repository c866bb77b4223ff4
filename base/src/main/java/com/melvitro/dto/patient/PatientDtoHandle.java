/*
 * Handle type for PatientDto, bound to the same PATIENT creator constant as the DTO.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of PatientDto (table PAT).
 */
public class PatientDtoHandle extends DTOBaseHandle
{
	public PatientDtoHandle()
	{
		super(DtoCreatorFacArchive.PATIENT);
	}
}
