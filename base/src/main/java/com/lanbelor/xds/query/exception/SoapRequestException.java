/*
 * Checked exception that wraps transport failures and SOAP faults of a request, keeping the
 * underlying exception as its cause.
 */
package com.lanbelor.xds.query.exception;

/**
 * A request could not be sent or its answer not be read (connection, HTTP, SOAP fault).
 */
public class SoapRequestException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SoapRequestException(String message)
	{
		super(message);
	}

	public SoapRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
