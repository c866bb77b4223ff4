/*
 * Reads from the directory the names of an organization's policy modules and, for each module, the
 * names of its roles. Both lookups derive their DNs from the connection's actual base DN at call
 * time and check that the container entry exists. They then run a one-level search filtered by
 * object class and return one attribute value per entry.
 */
package com.lanbelor.authorization.manager;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * The policy modules of an organization and their roles, read from the directory below the
 * connection's actual base DN (the organization):
 * <pre>
 * ou=policyModules,&lt;organization&gt;
 *   ou=&lt;module&gt;                 a module (organizationalUnit)
 *     cn=&lt;role&gt;                 a role of the module (organizationalRole)
 * </pre>
 */
public class PolicyManager
{
	public static final String MODULES_OU = "policyModules";

	private final LdapConnection connection;

	public PolicyManager()
	{
		// The no-argument form uses the connection of the shared LDAP client.
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public PolicyManager(LdapConnection connection)
	{
		this.connection = connection;
	}

	private String modulesDN()
	{
		return LdapConnection.childDN("ou", MODULES_OU, connection.getActualBaseDN());
	}

	public String[] getPolicyModuleList() throws Exception
	{
		// A missing policyModules container yields an empty array instead of a search.
		if (connection.getEntry(modulesDN()) == null)
			return new String[0];
		return values(connection.search(modulesDN(), SearchScope.ONE, Filter.createEqualityFilter("objectClass", "organizationalUnit")), "ou");
	}

	public String[] getModuleRoleList(String module) throws Exception
	{
		// The module name is placed into the DN as given.
		String dn = LdapConnection.childDN("ou", module, modulesDN());
		if (connection.getEntry(dn) == null)
			return new String[0];
		return values(connection.search(dn, SearchScope.ONE, Filter.createEqualityFilter("objectClass", "organizationalRole")), "cn");
	}

	private static String[] values(List<SearchResultEntry> entries, String attr)
	{
		List<String> l = new ArrayList<String>();
		// Takes one value of the attribute per entry; an entry lacking it contributes null.
		for (SearchResultEntry e : entries)
			l.add(e.getAttributeValue(attr));
		return l.toArray(new String[l.size()]);
	}
}
