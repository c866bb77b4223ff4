/*
 * Mutable carrier for one directory organization: distinguished name, OID with extension, name,
 * email, and telephone and address attributes that may hold several values each, hence the arrays.
 * Through IOrganization it offers only identity and contact; the address parts and the DN are
 * reachable through this class alone. The type is tagged by the group index from DtoInfoFacEHR
 * together with dict index 31.
 */
package com.melvitro.cldtouser;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * An organization of the directory (as a user logs in for it): OID (and extension), name, contact.
 */
public class SpiritOrganisationClientDto extends ClientDtoBase implements IOrganization
{
	private static final long serialVersionUID = 31909619092872165L;

	/**
	 * Differs from SpiritUserClientDto's 30 in the same group, so the pair tells the two types
	 * apart.
	 */
	public static final int DTO_DICT_INDEX = 31;

	/**
	 * Distinguished name of the entry; not part of IOrganization.
	 */
	private String dn;
	private String oid;
	private String oidExt;
	private String organisationName;
	private String[] telephoneNumber;
	private String email;
	private String[] street;
	private String[] locality;
	private String[] state;
	private String[] postalCode;
	private String[] country;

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

	public String getOid()
	{
		return this.oid;
	}

	public void setOid(String oid)
	{
		this.oid = oid;
	}

	public String getOidExt()
	{
		return this.oidExt;
	}

	public void setOidExt(String oidExt)
	{
		this.oidExt = oidExt;
	}

	public String getOrganisationName()
	{
		return this.organisationName;
	}

	public void setOrganisationName(String organisationName)
	{
		this.organisationName = organisationName;
	}

	public String[] getTelephoneNumber()
	{
		return this.telephoneNumber;
	}

	/**
	 * Stores the caller's array itself, with no copy; later changes to it show through
	 * getTelephoneNumber, and the other way round.
	 */
	public void setTelephoneNumber(String[] telephoneNumber)
	{
		this.telephoneNumber = telephoneNumber;
	}

	public String getEmail()
	{
		return this.email;
	}

	public void setEmail(String email)
	{
		this.email = email;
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

}
