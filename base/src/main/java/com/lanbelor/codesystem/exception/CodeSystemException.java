/*
 * Checked exception for configuration model errors, with constructors for a message, a cause, or
 * both. COB and COBClassModel throw it.
 */
package com.lanbelor.codesystem.exception;

/**
 * Error in the configuration object model: a wrong or missing configuration element, attribute or
 * child.
 */
public class CodeSystemException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CodeSystemException(String message)
	{
		super(message);
	}

	public CodeSystemException(Throwable cause)
	{
		super(cause);
	}

	public CodeSystemException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
