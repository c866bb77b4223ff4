/*
 * Checked exception for failures while delivering or sending a Direct message. The two-argument
 * form keeps the underlying cause.
 */
package com.lanbelor.direct.exceptions;

/**
 * A Direct message could not be delivered or sent (mail server, mailbox, delivery command).
 */
public class DirectCommunicationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DirectCommunicationException(String msg)
	{
		super(msg);
	}

	public DirectCommunicationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
