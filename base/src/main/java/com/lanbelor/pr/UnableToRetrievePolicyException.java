/*
 * Checked exception for an answer that lacks some of the requested policies; the two-argument form
 * keeps a cause.
 */
package com.lanbelor.pr;

/**
 * The policy repository answered, but without (all of) the policies asked for.
 */
public class UnableToRetrievePolicyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnableToRetrievePolicyException(String message)
	{
		super(message);
	}

	public UnableToRetrievePolicyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
