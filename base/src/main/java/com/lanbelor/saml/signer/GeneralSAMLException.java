/*
 * Checked exception the signing and validation code throws for its failures, keeping the
 * underlying cause where there is one.
 */
package com.lanbelor.saml.signer;

/**
 * Error while building, signing, reading or validating SAML (and XACML) objects.
 */
public class GeneralSAMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GeneralSAMLException(String message)
	{
		super(message);
	}

	public GeneralSAMLException(Throwable cause)
	{
		super(cause);
	}

	public GeneralSAMLException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
