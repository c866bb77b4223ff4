/*
 * Carries a patient's demographics as strings together with a list of EhrPIDClientDto, and picks
 * IDs by their role flags. addPid creates the list on first use, and every query method treats a
 * null list as having no IDs. The two submit helpers prefer local IDs: an ID flagged local wins,
 * otherwise the first generically flagged ID in list order is used. List order therefore decides
 * the result whenever several IDs share a flag.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * A patient with demographics and IDs (see {@link EhrPIDClientDto} for the roles of the IDs). The
 * birth date is an HL7 timestamp (yyyyMMdd[HHmmss]).
 */
public class EhrPatientClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 42179121251374686L;

	public static final int DTO_DICT_INDEX = 15;

	private String familyName;
	private String givenName;
	/**
	 * Kept as text: nothing here parses or checks the format.
	 */
	private String birthdate;
	private String sex;
	private String birthPlace;
	private String citizenship;
	private String maritalStatus;
	private String race;
	private String religion;
	private String accountNumber;
	private String streetAddress;
	private String city;
	private String zip;
	private String state;
	private String country;
	private String homePhone;
	private String businessPhone;
	private String emailHome;
	private String emailBusiness;
	private String homeCommunityId;
	/**
	 * Stored and returned unchanged; no value is interpreted here.
	 */
	private int subsetPatIdBehavior;
	private boolean allowRemoteSubmit;
	/**
	 * Null until setPid or addPid. Element order decides which ID the first-match helpers return.
	 */
	private ArrayList<EhrPIDClientDto> pid;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getFamilyName()
	{
		return this.familyName;
	}

	public void setFamilyName(String familyName)
	{
		this.familyName = familyName;
	}

	public String getGivenName()
	{
		return this.givenName;
	}

	public void setGivenName(String givenName)
	{
		this.givenName = givenName;
	}

	public String getBirthdate()
	{
		return this.birthdate;
	}

	public void setBirthdate(String birthdate)
	{
		this.birthdate = birthdate;
	}

	public String getSex()
	{
		return this.sex;
	}

	public void setSex(String sex)
	{
		this.sex = sex;
	}

	public String getBirthPlace()
	{
		return this.birthPlace;
	}

	public void setBirthPlace(String birthPlace)
	{
		this.birthPlace = birthPlace;
	}

	public String getCitizenship()
	{
		return this.citizenship;
	}

	public void setCitizenship(String citizenship)
	{
		this.citizenship = citizenship;
	}

	public String getMaritalStatus()
	{
		return this.maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus)
	{
		this.maritalStatus = maritalStatus;
	}

	public String getRace()
	{
		return this.race;
	}

	public void setRace(String race)
	{
		this.race = race;
	}

	public String getReligion()
	{
		return this.religion;
	}

	public void setReligion(String religion)
	{
		this.religion = religion;
	}

	public String getAccountNumber()
	{
		return this.accountNumber;
	}

	public void setAccountNumber(String accountNumber)
	{
		this.accountNumber = accountNumber;
	}

	public String getStreetAddress()
	{
		return this.streetAddress;
	}

	public void setStreetAddress(String streetAddress)
	{
		this.streetAddress = streetAddress;
	}

	public String getCity()
	{
		return this.city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getZip()
	{
		return this.zip;
	}

	public void setZip(String zip)
	{
		this.zip = zip;
	}

	public String getState()
	{
		return this.state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return this.country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getHomePhone()
	{
		return this.homePhone;
	}

	public void setHomePhone(String homePhone)
	{
		this.homePhone = homePhone;
	}

	public String getBusinessPhone()
	{
		return this.businessPhone;
	}

	public void setBusinessPhone(String businessPhone)
	{
		this.businessPhone = businessPhone;
	}

	public String getEmailHome()
	{
		return this.emailHome;
	}

	public void setEmailHome(String emailHome)
	{
		this.emailHome = emailHome;
	}

	public String getEmailBusiness()
	{
		return this.emailBusiness;
	}

	public void setEmailBusiness(String emailBusiness)
	{
		this.emailBusiness = emailBusiness;
	}

	public String getHomeCommunityId()
	{
		return this.homeCommunityId;
	}

	public void setHomeCommunityId(String homeCommunityId)
	{
		this.homeCommunityId = homeCommunityId;
	}

	public int getSubsetPatIdBehavior()
	{
		return this.subsetPatIdBehavior;
	}

	public void setSubsetPatIdBehavior(int subsetPatIdBehavior)
	{
		this.subsetPatIdBehavior = subsetPatIdBehavior;
	}

	public boolean isAllowRemoteSubmit()
	{
		return this.allowRemoteSubmit;
	}

	public void setAllowRemoteSubmit(boolean allowRemoteSubmit)
	{
		this.allowRemoteSubmit = allowRemoteSubmit;
	}

	/**
	 * Returns the field itself, possibly null, so a caller that changes the list changes this DTO.
	 */
	public ArrayList<EhrPIDClientDto> getPid()
	{
		return this.pid;
	}

	/**
	 * Keeps the given reference. Passing null returns the DTO to the no-IDs state, which all
	 * helpers handle.
	 */
	public void setPid(ArrayList<EhrPIDClientDto> pid)
	{
		this.pid = pid;
	}

	/**
	 * Duplicates and null are accepted. A null element makes the flag-scanning helpers throw
	 * NullPointerException when the loop reaches it.
	 */
	public void addPid(EhrPIDClientDto p)
	{
		if (this.pid == null)
			this.pid = new ArrayList<EhrPIDClientDto>();
		this.pid.add(p);
	}

	/**
	 * @return the first ID flagged local PI, null if none
	 */
	public EhrPIDClientDto getLocalPIPID()
	{
		// Scans in list order and stops at the first match. For example, with IDs [A flags 1, B
		// flags 4, C flags 4] it returns B.
		if (this.pid != null)
			for (EhrPIDClientDto p : this.pid)
				if (p.isFlagLocalPI())
					return p;
		return null;
	}

	/**
	 * @return the IDs flagged local XDS (empty if none)
	 */
	public ArrayList<EhrPIDClientDto> getlocalXDSPIDs()
	{
		// A fresh list on every call, so the caller may modify it without touching pid; the
		// elements are the same objects.
		ArrayList<EhrPIDClientDto> l = new ArrayList<EhrPIDClientDto>();
		if (this.pid != null)
			for (EhrPIDClientDto p : this.pid)
				if (p.isFlagLocalXDS())
					l.add(p);
		return l;
	}

	/**
	 * @return the local person ID to submit with: the first ID flagged local PI, else the first
	 *         flagged PI; null if none
	 */
	public EhrPIDClientDto getPIPIDForSubmit()
	{
		// Example: for IDs [A flags 1, B flags 5], B carries local PI and is returned even though
		// A comes first. With only A, the loop below returns A.
		EhrPIDClientDto p = getLocalPIPID();
		// The fallback scan runs only when no local PI exists.
		if (p == null && this.pid != null)
			for (EhrPIDClientDto x : this.pid)
				if (x.isFlagPI())
					return x;
		// Reached with the local match, or with null when pid is null or no ID carries a PI flag.
		return p;
	}

	/**
	 * @return the affinity domain ID to submit with: the first ID flagged local XDS, else the first
	 *         flagged XDS; null if none
	 */
	public EhrPIDClientDto getXDSPIDForSubmit()
	{
		// Builds the full local XDS list but uses only its first element.
		ArrayList<EhrPIDClientDto> l = getlocalXDSPIDs();
		if (!l.isEmpty())
			return l.get(0);
		// Example: [A flags 2, B flags 8] gives B, [A flags 2] gives A, and an empty or null list
		// gives null.
		if (this.pid != null)
			for (EhrPIDClientDto x : this.pid)
				if (x.isFlagXDS())
					return x;
		return null;
	}

	/**
	 * @return the IDs flagged HC (home community), empty if none
	 */
	public ArrayList<EhrPIDClientDto> getHCPIDs()
	{
		// Like getlocalXDSPIDs, this returns a new list of shared elements. Because flags combine,
		// an ID with flags 18 appears here and can also be chosen by getXDSPIDForSubmit.
		ArrayList<EhrPIDClientDto> l = new ArrayList<EhrPIDClientDto>();
		if (this.pid != null)
			for (EhrPIDClientDto p : this.pid)
				if (p.isFlagHC())
					l.add(p);
		return l;
	}
}
