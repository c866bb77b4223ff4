/*
 * Holds one mandant of a study as a DtoBase record with the mandant string in slot 2;
 * StudyDto.getStudyMandant matches on it.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * A mandant (client) a study belongs to (table STYMAN).
 */
public class StudyMandantDto extends DtoBase
{
	public StudyMandantDto()
	{
		super(DtoCreatorFacArchive.STUDY_MANDANT);
	}

	public String getMandant()
	{
		return str(2);
	}

	public void setMandant(String value)
	{
		set(2, value);
	}
}
