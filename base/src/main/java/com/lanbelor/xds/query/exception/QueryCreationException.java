/*
 * Checked exception for a query document that cannot be built, for example when no XML document
 * can be created; it holds a message and an optional cause.
 */
package com.lanbelor.xds.query.exception;

/**
 * A stored query (AdhocQueryRequest) could not be built.
 */
public class QueryCreationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public QueryCreationException(String message)
	{
		super(message);
	}

	public QueryCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
