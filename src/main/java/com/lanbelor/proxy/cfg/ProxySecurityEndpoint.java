package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * the ProxySecurityEndpoint
 * 
 * 
 */
public class ProxySecurityEndpoint extends SoapSecurityEndpoint
{

	/**
	 * construct new ProxySecurityEndpoint
	 * 
	 * @param endpoint
	 * @param protocol
	 * @param security_token
	 */
	public ProxySecurityEndpoint(String endpoint, String protocol, Element security_token)
	{
		// Single-token form. It only delegates to SoapSecurityEndpoint.
		super(endpoint, protocol, security_token);
	}

	/**
	 * construct new ProxySecurityEndpoint
	 * 
	 * @param endpoint
	 * @param protocol
	 * @param security_tokens
	 */
	public ProxySecurityEndpoint(String endpoint, String protocol, Element[] security_tokens)
	{
		// Multi-token form. It only delegates to SoapSecurityEndpoint.
		super(endpoint, protocol, security_tokens);
	}
}
