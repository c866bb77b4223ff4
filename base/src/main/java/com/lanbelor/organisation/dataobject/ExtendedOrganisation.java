/*
 * Wraps an Organization and reads its OID once, at construction, by looking up the entry's DN in
 * the directory.
 */
package com.lanbelor.organisation.dataobject;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.objectclass.core.Organization;

import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * An organization with its OID (directory attribute organizationOID of the organization entry)
 * and its XDS authorInstitution (XON) form.
 */
public class ExtendedOrganisation
{
	public static final String ATTR_OID = "organizationOID";

	private final Organization organisation;
	private final String oid;

	public ExtendedOrganisation(Organization organisation) throws Exception
	{
		this.organisation = organisation;
		SearchResultEntry e = LdapConnectionClient.getInstance().getLdapConnection().getEntry(organisation.getDN());
		// An entry that cannot be found, or one without the attribute, leaves oid null, and
		// getXONFormat then returns null.
		this.oid = (e == null) ? null : e.getAttributeValue(ATTR_OID);
	}

	public Organization getOrganisation()
	{
		return organisation;
	}

	public String getOID()
	{
		return oid;
	}

	/** XON: name^^^^^^^^^&amp;OID&amp;ISO (null without OID) */
	public String getXONFormat()
	{
		if (oid == null || oid.length() == 0)
			return null;
		// Only the first element of getO() is used, and a null or empty array gives an empty name;
		// for example OID 1.2.3 without a name yields "^^^^^^^^^&1.2.3&ISO".
		String name = (organisation.getO() != null && organisation.getO().length > 0) ? organisation.getO()[0] : "";
		return name + "^^^^^^^^^&" + oid + "&ISO";
	}
}
