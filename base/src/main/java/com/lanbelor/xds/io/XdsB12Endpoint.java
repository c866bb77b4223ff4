/*
 * Fixes the protocol of a SoapSecurityEndpoint to the SOAP 1.2 constant, so callers give only the
 * endpoint address and optional security tokens.
 */
package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * An XDS.b endpoint: SOAP 1.2 with optional security tokens (e.g. XUA assertions) in the
 * wsse:Security header.
 */
public class XdsB12Endpoint extends SoapSecurityEndpoint
{
	public static final String PROTOCOL = "SOAP 1.2 Protocol";

	/**
	 * @param security_tokens tokens for the SOAP header, may be null
	 */
	public XdsB12Endpoint(String endpoint, Element[] security_tokens)
	{
		super(endpoint, PROTOCOL, security_tokens);
	}
}
