/*
 * Gives SpiritWS destinations their own endpoint type; the constructor only passes the address,
 * protocol and WS-Security tokens to SoapSecurityEndpoint.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * Spirit Connection "SpiritWS" using WSSecurity.
 */
public class SpiritWSSecurityEndpoint extends SoapSecurityEndpoint
{
    public SpiritWSSecurityEndpoint(String endpoint, String protocol, Element[] security_tokens)
    {
        super(endpoint, protocol, security_tokens);
    }

}
