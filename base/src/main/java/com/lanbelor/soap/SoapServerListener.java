package com.lanbelor.soap;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Lets a SoapServer subclass answer SOAP requests that carry no action, or an action the service
 * does not list in its request/response action map.
 */
public interface SoapServerListener
{
	/**
	 * A SOAP request came without action; the listener writes the HTTP answer.
	 */
	void noSOAPActionFound(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException;

	/**
	 * A SOAP request came with an action the service does not support.
	 * 
	 * @return the answer to write (e.g. a SOAP fault), or null if the listener wrote it itself
	 */
	SOAPMessage soapActionNotSupported(HttpServletRequest http_request, HttpServletResponse http_response) throws SOAPException;
}
