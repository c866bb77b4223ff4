/*
 * Builds a standalone DOM document whose only node is an ebXML RegistryResponse root in the rs 3.0
 * namespace, with a new factory and document for each call.
 */
package com.lanbelor.proxy.sws.mapper;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubmitResponseCreator
{
	/**
	 * Always returns a bare Success RegistryResponse with no error list. Nothing is taken from the
	 * submission itself.
	 */
	public Document createSuccessRsp() throws DOMException, ParserConfigurationException
	{
		DocumentBuilderFactory fac = DocumentBuilderFactoryImpl.newInstance();
		// Namespace awareness keeps the rs 3.0 namespace on the root element created below.
		fac.setNamespaceAware(true);
		Document rsp =fac.newDocumentBuilder().getDOMImplementation().createDocument("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse", null);
		Element RegistryResponse = rsp.getDocumentElement();
		// The status is set as an attribute with no namespace, and no child elements are added.
		RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		return rsp;
	}
	
}
