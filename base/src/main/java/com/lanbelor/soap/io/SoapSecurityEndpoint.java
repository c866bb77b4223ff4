/*
 * Extends SoapEndpoint with a replaceable array of security tokens and a flag that chooses whether
 * they are wrapped in a new wsse:Security element. Both constructors end in the array constructor.
 * The tokens reach callers through the overridden getSecurityTokens.
 */
package com.lanbelor.soap.io;

import org.w3c.dom.Element;

/**
 * A SOAP endpoint whose requests carry security tokens (SAML assertions or a complete
 * wsse:Security element) in the SOAP header.
 * <p>
 * With addWsseElement true (the default) the tokens are put into a new wsse:Security header
 * element; with false each token is added to the SOAP header as it is, for tokens that already
 * are a wsse:Security element.
 */
public class SoapSecurityEndpoint extends SoapEndpoint
{
	private Element[] securityTokens;
	private boolean addWsseElement = true;

	/**
	 * @param security_token one token, or null for none
	 */
	public SoapSecurityEndpoint(String endpoint, String protocol, Element security_token)
	{
		// A null token gives a null array, not an array holding null, so callers see "no tokens"
		// the same way as with the other constructor.
		this(endpoint, protocol, security_token == null ? null : new Element[] { security_token });
	}

	/**
	 * @param security_tokens the tokens, may be null
	 */
	public SoapSecurityEndpoint(String endpoint, String protocol, Element[] security_tokens)
	{
		super(endpoint, protocol);
		// The array is stored as passed; later changes to the caller's array are visible here.
		this.securityTokens = security_tokens;
	}

	@Override
	public Element[] getSecurityTokens()
	{
		return securityTokens;
	}

	public void setSecurityTokens(Element[] securityTokens)
	{
		this.securityTokens = securityTokens;
	}

	public boolean isAddWsseElement()
	{
		return addWsseElement;
	}

	public void setAddWsseElement(boolean addWsseElement)
	{
		this.addWsseElement = addWsseElement;
	}

	@Override
	public String toString()
	{
		// Only the token count is printed, never the token contents. A null array counts as 0.
		return super.toString() + ", tokens :" + (securityTokens == null ? 0 : securityTokens.length);
	}
}
