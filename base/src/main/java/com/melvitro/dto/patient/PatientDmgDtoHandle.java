/*
 * Handle type for PatientDmgDto, bound to the same PATIENT_DMG creator constant as the DTO.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of PatientDmgDto (table PATDMG).
 */
public class PatientDmgDtoHandle extends DTOBaseHandle
{
	public PatientDmgDtoHandle()
	{
		super(DtoCreatorFacArchive.PATIENT_DMG);
	}
}
