/*
 * Checked exception for a query response or submission that cannot be read into items; it holds a
 * message and an optional cause.
 */
package com.lanbelor.xds.query.exception;

/**
 * A query response or submission could not be parsed.
 */
public class ResultParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResultParserException(String message)
	{
		super(message);
	}

	public ResultParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
