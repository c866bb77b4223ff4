/*
 * Lists organization entries of the directory with one search below the connection's organization
 * root, wrapping each entry found in an Organization.
 */
package com.lanbelor.organisation.manager;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;

import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * The organizations (object class organization) of the directory, below the organization root of
 * the LDAP connection.
 */
public class OrganisationManager
{
	private final LdapConnection connection;

	public OrganisationManager()
	{
		// Takes the shared connection of LdapConnectionClient at construction; the second
		// constructor lets callers supply their own connection.
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public OrganisationManager(LdapConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * @param subtree all levels below the root (the root included); false: the root's children
	 *            only
	 */
	public Organization[] getOrganisationList(boolean subtree) throws Exception
	{
		// The equality filter matches entries whose objectClass values include the organization
		// class; SearchScope.SUB also returns the root entry itself if it matches, while ONE
		// returns only its immediate children.
		List<SearchResultEntry> found = connection.search(connection.getOrganizationRoot(), subtree ? SearchScope.SUB : SearchScope.ONE,
				Filter.createEqualityFilter("objectClass", Organization.OBJECT_CLASS));
		List<Organization> list = new ArrayList<Organization>();
		for (SearchResultEntry e : found)
			list.add(new Organization(e));
		// No match gives an empty array, never null; the order follows the search result.
		return list.toArray(new Organization[list.size()]);
	}
}
