/*
 * A process-wide holder of the repository URL mapper. The eagerly created singleton builds the
 * LDAP-backed mapper lazily on first request unless one was set. Both accessors synchronize on the
 * instance, so concurrent first calls create only one mapper.
 */
package com.lanbelor.xds.io.retrieve;

/**
 * Holds the repository URL mapper used when a caller brings none (by default the one reading
 * the configuration directory).
 */
public class RepositoryUrlMapperClient
{
	private static final RepositoryUrlMapperClient instance = new RepositoryUrlMapperClient();

	private RepositoryUrlMapper repositoryUrlMapper;

	private RepositoryUrlMapperClient()
	{
	}

	public static RepositoryUrlMapperClient getInstance()
	{
		return instance;
	}

	public synchronized RepositoryUrlMapper getRepositoryUrlMapper()
	{
		// Setting null is undone here: the next get builds a new LDAP mapper.
		if (repositoryUrlMapper == null)
			repositoryUrlMapper = new LdapRepositoryUrlMapper();
		return repositoryUrlMapper;
	}

	public synchronized void setRepositoryUrlMapper(RepositoryUrlMapper repositoryUrlMapper)
	{
		this.repositoryUrlMapper = repositoryUrlMapper;
	}
}
