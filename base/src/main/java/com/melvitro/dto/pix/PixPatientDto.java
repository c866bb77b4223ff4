/*
 * Holds a PIX patient with name parts, address and home phone in string slots 1 to 11, and last
 * update time, birth date and sex in slots 20 to 22. Its identifiers are PixDto children kept
 * under PIX's dictionary index. addPix appends an identifier and gives it a back reference to this
 * patient under this type's dictionary index.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import java.util.ArrayList;

/**
 * A patient of the patient identifier cross reference with its demographics (table PIXPAT); its identifiers are the PixDto children.
 */
public class PixPatientDto extends DtoBase
{
	public PixPatientDto()
	{
		super(DtoCreatorFacPIX.PIX_PATIENT);
	}

	/**
	 * Slot order differs from PatientDto, where the family name is slot 1 and the prefix slot 4;
	 * copy values between the two by accessor, not by slot number.
	 */
	public String getNamePrefix()
	{
		return str(1);
	}

	public void setNamePrefix(String value)
	{
		set(1, value);
	}

	public String getFamilyName()
	{
		return str(2);
	}

	public void setFamilyName(String value)
	{
		set(2, value);
	}

	public String getGivenName()
	{
		return str(3);
	}

	public void setGivenName(String value)
	{
		set(3, value);
	}

	public String getMiddleName()
	{
		return str(4);
	}

	public void setMiddleName(String value)
	{
		set(4, value);
	}

	public String getNameSuffix()
	{
		return str(5);
	}

	public void setNameSuffix(String value)
	{
		set(5, value);
	}

	public String getStreetAddress()
	{
		return str(6);
	}

	public void setStreetAddress(String value)
	{
		set(6, value);
	}

	public String getCity()
	{
		return str(7);
	}

	public void setCity(String value)
	{
		set(7, value);
	}

	public String getState()
	{
		return str(8);
	}

	public void setState(String value)
	{
		set(8, value);
	}

	public String getZip()
	{
		return str(9);
	}

	public void setZip(String value)
	{
		set(9, value);
	}

	public String getCountry()
	{
		return str(10);
	}

	public void setCountry(String value)
	{
		set(10, value);
	}

	public String getHomePhone()
	{
		return str(11);
	}

	public void setHomePhone(String value)
	{
		set(11, value);
	}

	public java.util.Date getLastUpdtateTime()
	{
		return date(20);
	}

	public void setLastUpdtateTime(java.util.Date value)
	{
		set(20, value);
	}

	public java.util.Date getBirthdate()
	{
		return date(21);
	}

	public void setBirthdate(java.util.Date value)
	{
		set(21, value);
	}

	public String getSex()
	{
		return str(22);
	}

	public void setSex(String value)
	{
		set(22, value);
	}

	public ArrayList<PixDto> getPix()
	{
		return getChildList(DtoCreatorFacPIX.PIX.getDictIndex());
	}

	public void addPix(PixDto pix)
	{
		// Nothing checks for duplicates, so adding the same PixDto twice lists it twice.
		getPix().add(pix);
		pix.setDto(getDtoDictIndex(), this);
	}
}
