package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * the PDQV3SecurityEndpoint
 * 
 * 
 */
public class PDQV3SecurityEndpoint extends SoapSecurityEndpoint
{

	/**
	 * construct new PDQV3SecurityEndpoint
	 * 
	 * @param endpoint
	 * @param protocol
	 * @param security_token
	 */
	public PDQV3SecurityEndpoint(String endpoint, String protocol, Element security_token)
	{
		// Single-token form. It adds nothing beyond SoapSecurityEndpoint.
		super(endpoint, protocol, security_token);
	}

	/**
	 * construct new PDQV3SecurityEndpoint
	 * 
	 * @param endpoint
	 * @param protocol
	 * @param security_tokens
	 */
	public PDQV3SecurityEndpoint(String endpoint, String protocol, Element[] security_tokens)
	{
		// Multi-token form. The array goes straight to SoapSecurityEndpoint.
		super(endpoint, protocol, security_tokens);
	}
}
