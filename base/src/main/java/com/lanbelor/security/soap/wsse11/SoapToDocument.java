/*
 * Turns a SOAP message into a DOM document through SoapSecurity, reporting a null message or a
 * SOAPException as WSSE11SoapException.
 */
package com.lanbelor.security.soap.wsse11;

import com.lanbelor.security.soap.SoapSecurity;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Copies the envelope of a SOAP message into a DOM document.
 */
public class SoapToDocument
{
	public Document toDocument(SOAPMessage msg) throws WSSE11SoapException
	{
		if (msg == null)
			throw new WSSE11SoapException("no SOAP message");
		try
		{
			return SoapSecurity.toDocument(msg);
		}
		catch (SOAPException e)
		{
			// The cause is kept and its message appended.
			throw new WSSE11SoapException("unable to read the SOAP message: " + e.getMessage(), e);
		}
	}
}
