/*
 * Narrower CodeSystemException for a missing item asked for by key, with a message-only
 * constructor.
 */
package com.lanbelor.codesystem.exception;

/**
 * A configuration item (e.g. a code) asked for by key does not exist.
 */
public class CodeSystemItemNotFoundException extends CodeSystemException
{
	private static final long serialVersionUID = 1L;

	public CodeSystemItemNotFoundException(String message)
	{
		super(message);
	}
}
