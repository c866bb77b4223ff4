package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * the NhinConnectWSSecurityEndpoint
 * 
 * 
 */
public class NhinConnectWSSecurityEndpoint extends SoapSecurityEndpoint
{

	/**
	 * construct new NhinConnectWSSecurityEndpoint
	 * 
	 * @param endpoint
	 * @param protocol
	 * @param security_tokens
	 */
	public NhinConnectWSSecurityEndpoint(String endpoint, String protocol, Element[] security_tokens)
	{
		// Only passes the arguments to SoapSecurityEndpoint and adds no behaviour, so this type
		// alone marks the endpoint kind.
		super(endpoint, protocol, security_tokens);
	}
}
