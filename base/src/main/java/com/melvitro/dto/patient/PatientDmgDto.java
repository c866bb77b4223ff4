/*
 * Carries a patient's demographic values in string slots 2 to 10 and owns two child lists,
 * languages and insurance plans, each kept under the dictionary index of its creator constant. The
 * add methods append to the child list and then give the child a back reference to this object, so
 * one call links both directions.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import java.util.ArrayList;

/**
 * Demographics of an archive patient (table PATDMG), with languages and insurance plans as children.
 */
public class PatientDmgDto extends DtoBase
{
	public PatientDmgDto()
	{
		super(DtoCreatorFacArchive.PATIENT_DMG);
	}

	public String getMothersMaidenName()
	{
		return str(2);
	}

	public void setMothersMaidenName(String value)
	{
		set(2, value);
	}

	public String getStreetAddress()
	{
		return str(3);
	}

	public void setStreetAddress(String value)
	{
		set(3, value);
	}

	public String getCity()
	{
		return str(4);
	}

	public void setCity(String value)
	{
		set(4, value);
	}

	public String getState()
	{
		return str(5);
	}

	public void setState(String value)
	{
		set(5, value);
	}

	public String getZip()
	{
		return str(6);
	}

	public void setZip(String value)
	{
		set(6, value);
	}

	public String getCountry()
	{
		return str(7);
	}

	public void setCountry(String value)
	{
		set(7, value);
	}

	public String getHomePhone()
	{
		return str(8);
	}

	public void setHomePhone(String value)
	{
		set(8, value);
	}

	public String getBusinessPhone()
	{
		return str(9);
	}

	public void setBusinessPhone(String value)
	{
		set(9, value);
	}

	public String getMaritalStatus()
	{
		return str(10);
	}

	public void setMaritalStatus(String value)
	{
		set(10, value);
	}

	public ArrayList<LanguageDto> getLanguage()
	{
		return getChildList(DtoCreatorFacArchive.LANGUAGE.getDictIndex());
	}

	public void addLanguage(LanguageDto language)
	{
		getLanguage().add(language);
		// Records this demographics object on the language under this type's dictionary index so
		// the child can reach its parent; addInsurancePlan does the same for plans.
		language.setDto(getDtoDictIndex(), this);
	}

	public ArrayList<InsurancePlanDto> getInsurancePlans()
	{
		return getChildList(DtoCreatorFacArchive.INSURANCE_PLAN.getDictIndex());
	}

	public void addInsurancePlan(InsurancePlanDto plan)
	{
		getInsurancePlans().add(plan);
		plan.setDto(getDtoDictIndex(), this);
	}
}
