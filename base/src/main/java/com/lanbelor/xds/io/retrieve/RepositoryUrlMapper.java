package com.lanbelor.xds.io.retrieve;

/**
 * Finds the URL of an XDS repository (for Retrieve Document Set) from its repository unique id.
 */
public interface RepositoryUrlMapper
{
	/**
	 * @return {plain http URL, https URL}; either may be null
	 */
	public String[] getRepositoryURLForRepositoryUniqueID(String repositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException;
}
