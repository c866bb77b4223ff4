/*
 * Handle type for StudyMandantDto, bound to the same STUDY_MANDANT creator constant as the DTO.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of StudyMandantDto (table STYMAN).
 */
public class StudyMandantDtoHandle extends DTOBaseHandle
{
	public StudyMandantDtoHandle()
	{
		super(DtoCreatorFacArchive.STUDY_MANDANT);
	}
}
