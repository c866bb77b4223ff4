/*
 * Holds one language entry as a DtoBase record under the LANGUAGE creator constant, with code
 * value, coding scheme and meaning in slots 2 to 4; PatientDmgDto.addLanguage attaches it to its
 * parent.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * A language of an archive patient (table PATLANG).
 */
public class LanguageDto extends DtoBase
{
	public LanguageDto()
	{
		super(DtoCreatorFacArchive.LANGUAGE);
	}

	public String getCodeValue()
	{
		return str(2);
	}

	public void setCodeValue(String value)
	{
		set(2, value);
	}

	public String getCodingScheme()
	{
		return str(3);
	}

	public void setCodingScheme(String value)
	{
		set(3, value);
	}

	public String getCodeMeaning()
	{
		return str(4);
	}

	public void setCodeMeaning(String value)
	{
		set(4, value);
	}
}
