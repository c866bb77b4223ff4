/*
 * Handle type for StudyDto, bound to the same STUDY creator constant.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of StudyDto (table STY).
 */
public class StudyDtoHandle extends DTOBaseHandle
{
	public StudyDtoHandle()
	{
		super(DtoCreatorFacArchive.STUDY);
	}
}
