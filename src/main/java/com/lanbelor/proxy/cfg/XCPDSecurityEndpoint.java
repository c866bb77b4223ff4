/*
 * Endpoint type for XCPD destinations. Both constructors pass their arguments straight to
 * SoapSecurityEndpoint, one with a single security token and one with an array; ServiceDestination
 * uses the array form.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import org.w3c.dom.Element;

/**
 * Spirit Connection "XCPD" using WSSecurity. USES "destination as connection reference" !
 */
public class XCPDSecurityEndpoint extends SoapSecurityEndpoint
{
    public XCPDSecurityEndpoint(String endpoint, String protocol, Element security_token) {
        super(endpoint, protocol, security_token);
    }

    public XCPDSecurityEndpoint(String endpoint, String protocol, Element[] security_tokens) {
        super(endpoint, protocol, security_tokens);
    }

}
