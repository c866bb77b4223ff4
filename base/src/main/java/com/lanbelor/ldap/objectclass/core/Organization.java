/*
 * Value holding an organization entry's DN and names, built from given values or from a directory
 * Entry.
 */
package com.lanbelor.ldap.objectclass.core;

import com.unboundid.ldap.sdk.Entry;

/**
 * An entry of the LDAP object class <code>organization</code>: its DN and the values of its
 * <code>o</code> attribute (the organization's names).
 */
public class Organization
{
	public static final String OBJECT_CLASS = "organization";

	private final String dn;
	private final String[] o;

	public Organization(String dn, String[] o)
	{
		this.dn = dn;
		// A missing o list becomes an empty array; the entry constructor relies on this, because
		// an entry without the attribute yields null.
		this.o = (o == null) ? new String[0] : o;
	}

	/**
	 * @param entry a directory entry of object class organization
	 */
	public Organization(Entry entry)
	{
		this(entry.getDN(), entry.getAttributeValues("o"));
	}

	public String getDN()
	{
		return dn;
	}

	/**
	 * @return the names of the organization (attribute o), never null
	 */
	public String[] getO()
	{
		return o;
	}

	public String toString()
	{
		return "Organization " + dn;
	}
}
