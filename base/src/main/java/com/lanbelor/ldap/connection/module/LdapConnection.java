/*
 * Each view runs its reads and writes through client.getPool() on every call, so all views share
 * the client's pool and follow it when reopened. search orders results parents first, and
 * deleteSubtree relies on that order to remove children before parents. childDN builds DNs with
 * escaping.
 */
package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One user's view of the configuration directory: the organization root it was opened for and the
 * base DN it currently works below (at first the organization root). The directory operations run
 * on the shared connection pool of its {@link LdapConnectionClient}.
 */
public class LdapConnection
{
	private final LdapConnectionClient client;
	private final String organizationRoot;
	private String actualBaseDN;

	public LdapConnection(LdapConnectionClient client, String organizationRoot)
	{
		this.client = client;
		this.organizationRoot = organizationRoot;
		this.actualBaseDN = organizationRoot;
	}

	public String getOrganizationRoot()
	{
		return organizationRoot;
	}

	public String getActualBaseDN()
	{
		return actualBaseDN;
	}

	/**
	 * @param dn the DN below which this connection's users read and write from now on (for example
	 *            the DN of one organization)
	 */
	public void setActualBaseDN(String dn)
	{
		this.actualBaseDN = dn;
	}

	/**
	 * @return the entry with all its user attributes, or null if there is none
	 */
	public SearchResultEntry getEntry(String dn) throws LDAPException
	{
		return client.getPool().getEntry(dn);
	}

	/**
	 * @return the entries found, parents before their children
	 */
	public List<SearchResultEntry> search(String baseDN, SearchScope scope, Filter filter) throws LDAPException
	{
		SearchResult result = client.getPool().search(baseDN, scope, filter);
		List<SearchResultEntry> list = new ArrayList<SearchResultEntry>(result.getSearchEntries());
		// Sorts by number of RDNs: o=spirit (1) comes before ou=x,o=spirit (2); the sort is
		// stable, so entries of equal depth keep the server's order.
		Collections.sort(list, new Comparator<SearchResultEntry>() {
			public int compare(SearchResultEntry a, SearchResultEntry b)
			{
				return depth(a) - depth(b);
			}
		});
		return list;
	}

	public void add(Entry entry) throws LDAPException
	{
		client.getPool().add(entry);
	}

	public void modify(String dn, Modification... mods) throws LDAPException
	{
		// The modifications are sent as one request, in the order given.
		client.getPool().modify(dn, Arrays.asList(mods));
	}

	/**
	 * Deletes the entry and everything below it.
	 */
	public void deleteSubtree(String dn) throws LDAPException
	{
		// The presence filter on objectClass matches every entry, so the search returns the whole
		// subtree including dn itself.
		List<SearchResultEntry> list = search(dn, SearchScope.SUB, Filter.createPresenceFilter("objectClass"));
		// Walks the depth-sorted list from the end, deleting the deepest entries first, since a
		// directory does not delete an entry that still has children; a failing delete ends the
		// loop with the parents still in place.
		for (int i = list.size() - 1; i >= 0; i--)
			client.getPool().delete(list.get(i).getDN());
	}

	private static int depth(SearchResultEntry e)
	{
		try
		{
			return e.getParsedDN().getRDNs().length;
		} catch (LDAPException ex)
		{
			// An unparsable DN counts as depth 0, so such an entry sorts first and is deleted
			// last.
			return 0;
		}
	}

	/**
	 * @return the DN made of the RDN attr=value (value escaped as needed) below parentDN
	 */
	public static String childDN(String attr, String value, String parentDN)
	{
		// Example: childDN("cn", "a,b", "o=spirit") gives cn=a\,b,o=spirit, with the comma in the
		// value escaped.
		return new DN(new com.unboundid.ldap.sdk.RDN(attr, value), parseDN(parentDN)).toString();
	}

	private static DN parseDN(String dn)
	{
		try
		{
			return new DN(dn);
		} catch (LDAPException e)
		{
			// A malformed parent DN surfaces as an unchecked IllegalArgumentException rather than
			// LDAPException.
			throw new IllegalArgumentException("invalid DN: " + dn, e);
		}
	}

	public String toString()
	{
		return "LdapConnection " + client.getUrl() + " base " + actualBaseDN;
	}
}
