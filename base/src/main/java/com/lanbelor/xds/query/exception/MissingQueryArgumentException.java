/*
 * Checked exception thrown when a required stored query argument is null, blank or an empty array;
 * it holds only a message and an optional cause.
 */
package com.lanbelor.xds.query.exception;

/**
 * A stored query lacks an argument it requires (e.g. the patient id).
 */
public class MissingQueryArgumentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MissingQueryArgumentException(String message)
	{
		super(message);
	}

	public MissingQueryArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
