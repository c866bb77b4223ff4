/*
 * Checked exception for the XACML helpers, with the usual message, cause and message-plus-cause
 * constructors.
 */
package com.lanbelor.xacml.utils;

/**
 * Error while building or reading XACML policies and policy statements.
 */
public class XACMLUtilsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XACMLUtilsException(String message)
	{
		super(message);
	}

	public XACMLUtilsException(Throwable cause)
	{
		super(cause);
	}

	public XACMLUtilsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
