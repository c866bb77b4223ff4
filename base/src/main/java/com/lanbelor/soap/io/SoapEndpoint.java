/*
 * Carries the address and SOAP version of a peer as two mutable fields. isSoap12 derives the
 * version from the protocol string, and getSecurityTokens gives the hook that SoapSecurityEndpoint
 * overrides to supply header tokens.
 */
package com.lanbelor.soap.io;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

/**
 * Address and SOAP version of a SOAP peer. The protocol is one of the SAAJ protocol names,
 * "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol"; any other value is taken as SOAP 1.2.
 */
public class SoapEndpoint
{
	private String endpoint;
	private String protocol;

	/**
	 * @param endpoint the URL (or, for answers, the address of the requester)
	 * @param protocol "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol"
	 */
	public SoapEndpoint(String endpoint, String protocol)
	{
		this.endpoint = endpoint;
		this.protocol = protocol;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * @return true unless the protocol is "SOAP 1.1 Protocol"
	 */
	public boolean isSoap12()
	{
		// A null or misspelled protocol also yields true. Example: "SOAP 1.2 Protocol", null and
		// "1.1" all count as SOAP 1.2.
		return !SOAPConstants.SOAP_1_1_PROTOCOL.equals(protocol);
	}

	/**
	 * A plain endpoint carries no security tokens.
	 * 
	 * @return null
	 */
	public Element[] getSecurityTokens()
	{
		// Callers must accept null here, since this base class never has tokens.
		return null;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + endpoint + ", " + protocol + "]";
	}
}
