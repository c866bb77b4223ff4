/*
 * A checked exception for a mapping store that could not be read at all, kept apart from the
 * unknown-id case so that callers can handle each differently.
 */
package com.lanbelor.xds.io.retrieve;

/**
 * The store mapping repository unique ids to URLs could not be read.
 */
public class RepositoryUniqueIdMappingAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryUniqueIdMappingAccessException(String message)
	{
		super(message);
	}

	public RepositoryUniqueIdMappingAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
