/*
 * Handle type for LanguageDto, bound to the same LANGUAGE creator constant as the DTO.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of LanguageDto (table PATLANG).
 */
public class LanguageDtoHandle extends DTOBaseHandle
{
	public LanguageDtoHandle()
	{
		super(DtoCreatorFacArchive.LANGUAGE);
	}
}
