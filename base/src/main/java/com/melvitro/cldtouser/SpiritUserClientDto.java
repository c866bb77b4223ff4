/*
 * Mutable carrier for one directory user plus the context of a login. Every person attribute is an
 * array because the directory may hold several values per attribute, while dn, loginRole and
 * loginOrganisation are single values. The login organization is a SpiritOrganisationClientDto
 * held by reference, so the user and whoever else holds that organization share one object. Group
 * index and dict index 30 tag the type, and setters keep the given arrays without copying.
 */
package com.melvitro.cldtouser;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * A user of the directory (attribute values as the directory holds them, several per attribute) with
 * the organization and role of the login.
 */
public class SpiritUserClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 75287986123923479L;

	/**
	 * Pairs with the group index; the organization DTO of the same group uses 31.
	 */
	public static final int DTO_DICT_INDEX = 30;

	private String dn;
	/**
	 * Each array stays null until its setter runs; nothing here fills in an empty default.
	 */
	private String[] uid;
	private String[] title;
	private String[] givenName;
	private String[] surname;
	private String[] cn;
	private String[] mail;
	private String[] telephoneNumber;
	private String[] street;
	private String[] locality;
	private String[] state;
	private String[] postalCode;
	private String[] country;
	/**
	 * Login context; both stay null until their setters run, independent of the directory
	 * attributes above.
	 */
	private String loginRole;
	private SpiritOrganisationClientDto loginOrganisation;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getDn()
	{
		return this.dn;
	}

	public void setDn(String dn)
	{
		this.dn = dn;
	}

	public String[] getUid()
	{
		return this.uid;
	}

	public void setUid(String[] uid)
	{
		this.uid = uid;
	}

	public String[] getTitle()
	{
		return this.title;
	}

	public void setTitle(String[] title)
	{
		this.title = title;
	}

	public String[] getGivenName()
	{
		return this.givenName;
	}

	public void setGivenName(String[] givenName)
	{
		this.givenName = givenName;
	}

	public String[] getSurname()
	{
		return this.surname;
	}

	public void setSurname(String[] surname)
	{
		this.surname = surname;
	}

	public String[] getCn()
	{
		return this.cn;
	}

	public void setCn(String[] cn)
	{
		this.cn = cn;
	}

	public String[] getMail()
	{
		return this.mail;
	}

	public void setMail(String[] mail)
	{
		this.mail = mail;
	}

	public String[] getTelephoneNumber()
	{
		return this.telephoneNumber;
	}

	public void setTelephoneNumber(String[] telephoneNumber)
	{
		this.telephoneNumber = telephoneNumber;
	}

	public String[] getStreet()
	{
		return this.street;
	}

	public void setStreet(String[] street)
	{
		this.street = street;
	}

	public String[] getLocality()
	{
		return this.locality;
	}

	public void setLocality(String[] locality)
	{
		this.locality = locality;
	}

	public String[] getState()
	{
		return this.state;
	}

	public void setState(String[] state)
	{
		this.state = state;
	}

	public String[] getPostalCode()
	{
		return this.postalCode;
	}

	public void setPostalCode(String[] postalCode)
	{
		this.postalCode = postalCode;
	}

	public String[] getCountry()
	{
		return this.country;
	}

	public void setCountry(String[] country)
	{
		this.country = country;
	}

	public String getLoginRole()
	{
		return this.loginRole;
	}

	public void setLoginRole(String loginRole)
	{
		this.loginRole = loginRole;
	}

	public SpiritOrganisationClientDto getLoginOrganisation()
	{
		return this.loginOrganisation;
	}

	/**
	 * Keeps the reference, so changes made to the organization afterwards are seen through this
	 * user.
	 */
	public void setLoginOrganisation(SpiritOrganisationClientDto loginOrganisation)
	{
		this.loginOrganisation = loginOrganisation;
	}

}
