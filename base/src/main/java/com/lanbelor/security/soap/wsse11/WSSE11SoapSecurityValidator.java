/*
 * Wraps a DOM envelope, checked once in the constructor, and hands out the SAML 2 assertions of
 * its security header through SoapSecurity with no signature or timestamp check.
 */
package com.lanbelor.security.soap.wsse11;

import com.lanbelor.security.soap.SoapSecurity;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the WS-Security 1.1 header of a SOAP envelope.
 */
public class WSSE11SoapSecurityValidator
{
	private final Document envelope;

	/**
	 * @param envelope a SOAP 1.1 or 1.2 envelope
	 */
	public WSSE11SoapSecurityValidator(Document envelope) throws WSSE11SoapException
	{
		// Only the root element's local name is tested, so SOAP 1.1 and 1.2 namespaces both pass;
		// a null document or one without a root is refused too.
		if (envelope == null || envelope.getDocumentElement() == null || !"Envelope".equals(envelope.getDocumentElement().getLocalName()))
			throw new WSSE11SoapException("no SOAP envelope");
		this.envelope = envelope;
	}

	/**
	 * @return the SAML 2 assertions of the wsse:Security header, without checking the header's
	 *         signature or timestamp; empty if there are none
	 */
	public List<Element> getSAML2AssertionsBypassingHeaderValidation()
	{
		return new SoapSecurity().getSAML2Assertions(envelope);
	}
}
