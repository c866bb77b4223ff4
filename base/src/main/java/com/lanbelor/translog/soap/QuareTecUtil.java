/*
 * Groups stateless SAAJ and DOM helpers: finding a single body element or a named descendant with
 * optional strictness, serializing a message to bytes, and reading and writing header values.
 * writeContext and readContext form a pair. The writer replaces any existing STLContext element
 * with one whose text is "id" or "id,ref", and the reader splits that text again at the first
 * comma. getHeaderText is the shared lookup behind both the MessageID read and the context read.
 */
package com.lanbelor.translog.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOAP and DOM helpers of the STL: reading elements, serializing messages, and the STL context
 * header ("contextID,contextRefID", as in MSH-14 of HL7 v2 messages) that links the STL of a
 * request sent on with the STL of the system receiving it.
 */
public class QuareTecUtil {

	/**
	 * Namespace and local name of the context header element; writeContext and readContext must
	 * agree on both.
	 */
	public static final String CONTEXT_NS = "urn:lanbelor:translog:stl";
	public static final String CONTEXT_HEADER = "STLContext";
	/**
	 * The WS-Addressing 1.0 namespace, used here only to find the MessageID header.
	 */
	public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";

	private QuareTecUtil() {
	}

	/**
	 * @return the single element child of the SOAP body
	 * @param mandatory true: throw if the body has no element child
	 * @throws SOAPException if the body has more than one element child, or none and mandatory
	 */
	public static Element getSingleBodyRootElem(Element body, boolean mandatory) throws SOAPException {
		Element found = null;
		if (body != null) {
			// Only element children count; text, comments and whitespace between them are skipped,
			// and a second element child ends the scan with an exception.
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) continue;
				if (found != null) throw new SOAPException("more than one root element in SOAP body");
				found = (Element) n;
			}
		}
		// An empty or null body returns null when mandatory is false.
		if (found == null && mandatory) throw new SOAPException("no root element in SOAP body");
		return found;
	}

	/**
	 * @return the text of the element (localName in namespace ns, any namespace if ns is null)
	 *         below parent, null if there is none
	 * @param single true: throw if there is more than one
	 * @param mandatory true: throw if there is none
	 */
	public static String getSingleElemTextContent(String ns, String localName, Element parent, boolean single,
			boolean mandatory) throws SOAPException {
		// Searches all descendants in document order, not only direct children. A null ns becomes
		// the DOM wildcard "*", which matches any namespace.
		NodeList nl = parent.getElementsByTagNameNS(ns == null ? "*" : ns, localName);
		if (nl.getLength() == 0) {
			if (mandatory) throw new SOAPException("element " + localName + " not found in " + parent.getLocalName());
			return null;
		}
		// With single false, several matches are allowed and the first in document order is
		// returned.
		if (nl.getLength() > 1 && single) {
			throw new SOAPException("element " + localName + " found " + nl.getLength() + " times in " + parent.getLocalName());
		}
		// getTextContent joins the text of all nested nodes and is not trimmed here.
		return nl.item(0).getTextContent();
	}

	/**
	 * @return the serialized SOAP message
	 */
	public static byte[] soapToByteA(SOAPMessage sm) throws SOAPException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sm.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * @return the WS-Addressing MessageID of the message, null if it has none
	 */
	public static String getMessageID(SOAPMessage sm) throws SOAPException {
		return getHeaderText(sm, WSA_NS, "MessageID");
	}

	/**
	 * @return {contextID, contextRefID} of the STL context header (contextRefID may be null), null
	 *         if the message has no such header
	 */
	public static String[] readContext(SOAPMessage sm) throws SOAPException {
		String v = getHeaderText(sm, CONTEXT_NS, CONTEXT_HEADER);
		// A missing or blank header gives null rather than an array holding an empty ID.
		if (v == null || v.trim().length() == 0) return null;
		// Limit 2 splits only at the first comma: "a,b,c" gives {"a", "b,c"}, and "a" gives {"a",
		// null}.
		String[] parts = v.trim().split(",", 2);
		return new String[] { parts[0], parts.length > 1 ? parts[1] : null };
	}

	/**
	 * sets the STL context header of the message ("contextID" or "contextID,contextRefID")
	 */
	public static void writeContext(SOAPMessage sm, String contextID, String contextRefID) throws SOAPException {
		SOAPHeader header = sm.getSOAPHeader();
		// A message without a header element gets one added to its envelope, so the context can
		// always be written.
		if (header == null) {
			SOAPEnvelope env = sm.getSOAPPart().getEnvelope();
			header = env.addHeader();
		}
		// Existing context headers are detached first, so calling this twice on one message leaves
		// exactly one.
		Iterator<?> it = header.getChildElements(new QName(CONTEXT_NS, CONTEXT_HEADER));
		while (it.hasNext()) {
			((SOAPElement) it.next()).detachNode();
		}
		// The prefix stl affects only the output; lookups match on namespace and local name.
		header.addChildElement(new QName(CONTEXT_NS, CONTEXT_HEADER, "stl"))
				.addTextNode(contextRefID == null ? contextID : contextID + "," + contextRefID);
	}

	private static String getHeaderText(SOAPMessage sm, String ns, String localName) throws SOAPException {
		SOAPHeader header = sm.getSOAPHeader();
		if (header == null) return null;
		Iterator<?> it = header.getChildElements(new QName(ns, localName));
		// Only the first matching header is read; any further ones are ignored.
		if (!it.hasNext()) return null;
		// The text is trimmed, so whitespace around the header value never reaches callers.
		return ((SOAPElement) it.next()).getTextContent().trim();
	}
}
