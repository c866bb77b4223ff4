/*
 * A checked exception for an id that the store was read for but could not resolve, such as no
 * matching entry or an entry without any URL.
 */
package com.lanbelor.xds.io.retrieve;

/**
 * No URL is known for a repository unique id.
 */
public class RepositoryUniqueIdMappingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryUniqueIdMappingException(String message)
	{
		super(message);
	}

	public RepositoryUniqueIdMappingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
