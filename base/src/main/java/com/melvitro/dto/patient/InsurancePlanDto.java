/*
 * Typed accessors for an insurance plan row of a patient: code value, coding scheme and company
 * name, kept as text in DtoBase columns 2 to 4.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * An insurance plan of an archive patient (table PATINS).
 */
public class InsurancePlanDto extends DtoBase
{
	public InsurancePlanDto()
	{
		super(DtoCreatorFacArchive.INSURANCE_PLAN);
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

	public String getCompanyName()
	{
		return str(4);
	}

	public void setCompanyName(String value)
	{
		set(4, value);
	}
}
