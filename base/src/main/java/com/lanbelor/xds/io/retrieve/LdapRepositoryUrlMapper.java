/*
 * Resolves a repository unique id to its pair of URLs with one LDAP search. The search looks only
 * at the direct children of the ou=xdsRepositories entry below the connection's actual base DN,
 * matching xdsRepositoryUniqueId for equality. The first entry found supplies the plain and the
 * secure URL attribute. A failed search becomes the access exception, while no entry, or an entry
 * with neither URL, becomes the mapping exception, so a caller can tell an unreadable store from
 * an unknown id.
 */
package com.lanbelor.xds.io.retrieve;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads repository URLs from the configuration directory: below ou=xdsRepositories of the base
 * DN one entry per repository (object class xdsRepository) with the attributes
 * xdsRepositoryUniqueId, xdsRepositoryUrl (plain http) and xdsRepositorySecureUrl (https).
 */
public class LdapRepositoryUrlMapper implements RepositoryUrlMapper
{
	private static final Logger logger = Logger.getLogger(LdapRepositoryUrlMapper.class);

	public static final String CONTAINER = "xdsRepositories";

	/**
	 * The default constructor fetches this connection from the client singleton once, when the
	 * mapper is built.
	 */
	private final LdapConnection connection;

	public LdapRepositoryUrlMapper()
	{
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public LdapRepositoryUrlMapper(LdapConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public String[] getRepositoryURLForRepositoryUniqueID(String repositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException
	{
		// The base is rebuilt on every call from the connection's current base DN, so a changed
		// base DN takes effect at the next lookup.
		String base = LdapConnection.childDN("ou", CONTAINER, connection.getActualBaseDN());
		List<SearchResultEntry> found;
		try
		{
			// Scope ONE searches only the direct children of the container, not the container
			// itself or deeper entries. The id is passed as a filter value object rather than
			// spliced into filter text.
			found = connection.search(base, SearchScope.ONE, Filter.createEqualityFilter("xdsRepositoryUniqueId", repositoryUniqueId));
		}
		catch (LDAPException e)
		{
			throw new RepositoryUniqueIdMappingAccessException("unable to read the repository mapping " + base + " :" + e.getMessage(), e);
		}
		if (found.isEmpty())
			throw new RepositoryUniqueIdMappingException("no repository with unique id " + repositoryUniqueId + " below " + base);
		// Several entries with the same id are not reported. The first one in the result list is
		// used, whatever order the server returned.
		SearchResultEntry e = found.get(0);
		// Index 0 holds the plain http URL and index 1 the https URL, as the interface promises. A
		// missing attribute yields null.
		String[] urls = { e.getAttributeValue("xdsRepositoryUrl"), e.getAttributeValue("xdsRepositorySecureUrl") };
		// One URL may be absent. An entry lacking both is treated as unmapped instead of being
		// returned as two nulls.
		if (urls[0] == null && urls[1] == null)
			throw new RepositoryUniqueIdMappingException("repository " + e.getDN() + " has no URL");
		logger.debug("LdapRepositoryUrlMapper " + repositoryUniqueId + " -> " + urls[0] + ", " + urls[1]);
		return urls;
	}
}
