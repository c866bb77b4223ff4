/*
 * Checked exception thrown by the configuration readers and the AE title manager; the two-argument
 * form keeps the underlying LDAP or number-format error as its cause.
 */
package com.lanbelor.configuration.exception;

/**
 * A configuration could not be read or written, or a value does not have the expected form.
 */
public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
