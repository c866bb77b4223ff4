/*
 * Wraps one SOAP message and reads its assertions through an MXUAToken that is created on first
 * use and then shared by checkAssertion and createSAMLResultContainer. getSAMLResultContainer
 * returns null until createSAMLResultContainer has run.
 */
package com.lanbelor.saml.utils;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.AssertionValidator;

import java.security.cert.X509Certificate;

import javax.xml.soap.SOAPMessage;

/**
 * Server side XUA check of an incoming SOAP message: reads the assertions of its WS-Security
 * header and validates the identity assertion against the trusted certificates.
 */
public class ServerXUAHandler
{
	private final SOAPMessage message;
	private MXUAToken token;
	private SAMLResultsContainer container;

	public ServerXUAHandler(SOAPMessage message)
	{
		this.message = message;
	}

	private MXUAToken token() throws Exception
	{
		// The token is built once per handler and reused; if its constructor throws, token stays
		// null and the next call tries again.
		if (token == null)
			token = new MXUAToken(message, null);
		return token;
	}

	/**
	 * @param trusted the certificates that may sign the identity assertion
	 * @param checkTime also check its validity period
	 */
	public void checkAssertion(X509Certificate[] trusted, boolean checkTime) throws Exception
	{
		SAMLResultsContainer c = token().getSamResult();
		// Only the OpenSAML form of the identity assertion is checked here; the other assertions
		// in the container are not validated.
		if (c.getAuthnAssertionOpensaml() == null)
			throw new GeneralSAMLException("No identity assertion in the security header");
		AssertionValidator.validateSignature(c.getAuthnAssertionOpensaml(), trusted);
		// The time check runs after the signature check, so a badly signed assertion fails on its
		// signature whatever its validity period.
		if (checkTime)
			AssertionValidator.validateTime(c.getAuthnAssertionOpensaml());
	}

	/** makes the assertions of the message available through getSAMLResultContainer() */
	public void createSAMLResultContainer() throws Exception
	{
		container = token().getSamResult();
	}

	public SAMLResultsContainer getSAMLResultContainer()
	{
		return container;
	}
}
