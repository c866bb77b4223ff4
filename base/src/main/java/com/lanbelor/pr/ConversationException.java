/*
 * Checked exception for a failed exchange with the policy repository; the two-argument form keeps
 * the underlying exception as its cause.
 */
package com.lanbelor.pr;

/**
 * The exchange with the policy repository (or remote PDP) failed: no answer, a SOAP fault or an
 * answer that can't be read.
 */
public class ConversationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConversationException(String message)
	{
		super(message);
	}

	public ConversationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
