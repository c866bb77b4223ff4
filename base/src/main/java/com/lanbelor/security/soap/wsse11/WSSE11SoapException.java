/*
 * Checked exception the WS-Security 1.1 classes throw for a missing or unreadable SOAP message or
 * envelope, optionally carrying the underlying cause.
 */
package com.lanbelor.security.soap.wsse11;

/**
 * A SOAP message that cannot be read for its WS-Security 1.1 header.
 */
public class WSSE11SoapException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WSSE11SoapException(String message)
	{
		super(message);
	}

	public WSSE11SoapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
