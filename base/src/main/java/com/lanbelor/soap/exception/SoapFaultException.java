/*
 * Builds an exception from a SOAP reply whose body holds a fault, so a caller gets the fault code
 * and reason as plain strings plus a standalone copy of the envelope. fromMessage picks SOAP 1.2
 * or SOAP 1.1 parsing by the namespace of the fault element, reads the code and reason with the
 * child helper, and then deep-imports the whole envelope into a fresh namespace-aware document.
 */
package com.lanbelor.soap.exception;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Thrown by SoapClient when the answer of a SOAP peer is a SOAP fault (1.1 or 1.2).
 * getCode() is the most specific fault code (the innermost SOAP 1.2 Subcode value, else the Code
 * value or the SOAP 1.1 faultcode), getReason() the fault text, getSoapDocument() a copy of the
 * whole fault envelope.
 */
public class SoapFaultException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only this namespace selects the SOAP 1.2 layout; a fault in any other namespace is read as
	 * SOAP 1.1.
	 */
	private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

	private final String code;
	private final String reason;
	private final Document soapDocument;

	public SoapFaultException(String code, String reason, Document soapDocument)
	{
		super("SOAP fault, code :" + code + ", reason :" + reason);
		this.code = code;
		this.reason = reason;
		this.soapDocument = soapDocument;
	}

	/**
	 * @param msg a message
	 * @return the fault of the message as exception, or null if the body holds no fault
	 */
	public static SoapFaultException fromMessage(SOAPMessage msg) throws SOAPException
	{
		SOAPBody body = msg.getSOAPBody();
		if (body == null || !body.hasFault())
			return null;
		Element fault = body.getFault();
		String code;
		String reason;
		if (SOAP12_NS.equals(fault.getNamespaceURI()))
		{
			code = null;
			Element c = child(fault, SOAP12_NS, "Code");
			// Each level overwrites code, so the deepest Value wins: Code/Value env:Receiver with
			// Subcode/Value XDSRegistryError gives "XDSRegistryError". A level without a Value
			// keeps the code found above it.
			while (c != null)
			{
				Element v = child(c, SOAP12_NS, "Value");
				if (v != null)
					code = v.getTextContent().trim();
				c = child(c, SOAP12_NS, "Subcode");
			}
			Element r = child(fault, SOAP12_NS, "Reason");
			Element t = r == null ? null : child(r, SOAP12_NS, "Text");
			// Only the first Text is read; with no Reason or no Text the reason stays null.
			reason = t == null ? null : t.getTextContent();
		}
		else
		{
			// The SOAP 1.1 faultcode and faultstring elements are matched with ns null, so they
			// are found whatever namespace they are in, including none.
			Element c = child(fault, null, "faultcode");
			Element s = child(fault, null, "faultstring");
			code = c == null ? null : c.getTextContent().trim();
			reason = s == null ? null : s.getTextContent();
		}
		Document copy = null;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			copy = f.newDocumentBuilder().newDocument();
			// importNode with deep true makes nodes owned by the new document, so the copy can be
			// read without the SAAJ message.
			copy.appendChild(copy.importNode(msg.getSOAPPart().getEnvelope(), true));
		}
		catch (Exception e)
		{
			// Any failure, including a parser configuration error, is turned into a SOAPException,
			// so callers handle only one checked exception type.
			throw new SOAPException("unable to copy the SOAP fault: " + e.getMessage(), e);
		}
		return new SoapFaultException(code, reason, copy);
	}

	/** first child element with that local name (and namespace, unless ns is null) */
	private static Element child(Element parent, String ns, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Text and comment children are skipped. Nodes built without a namespace have a null
			// local name and never match.
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
				return (Element) n;
		}
		return null;
	}

	public String getCode()
	{
		return code;
	}

	public String getReason()
	{
		return reason;
	}

	public Document getSoapDocument()
	{
		return soapDocument;
	}
}
