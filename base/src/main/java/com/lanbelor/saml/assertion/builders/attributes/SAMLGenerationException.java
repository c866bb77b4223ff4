/*
 * Checked exception thrown when a SAML part cannot be built from its inputs, for example by
 * NameFormat for a string that is not an absolute URI.
 */
package com.lanbelor.saml.assertion.builders.attributes;

/**
 * A SAML part can't be built from the values given.
 */
public class SAMLGenerationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SAMLGenerationException(String message)
	{
		super(message);
	}

	public SAMLGenerationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
