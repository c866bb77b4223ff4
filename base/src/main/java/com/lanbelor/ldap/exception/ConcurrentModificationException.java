/*
 * Checked, so a caller must catch or declare it; it is unrelated to the unchecked java.util
 * exception of the same simple name.
 */
package com.lanbelor.ldap.exception;

/**
 * Thrown when a directory entry was changed by someone else between reading and writing it, so a
 * write based on the old values would lose that change.
 */
public class ConcurrentModificationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConcurrentModificationException(String message)
	{
		super(message);
	}

	public ConcurrentModificationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
