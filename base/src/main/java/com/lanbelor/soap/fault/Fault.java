/*
 * Assembles a SOAP 1.2 fault from codes, reasons, an optional node and an optional role, and turns
 * it into a DOM on demand. The add methods only collect the parts. getDocument does the building:
 * it normalises the code chain, nests Subcodes, writes one Text per reason and appends Node and
 * Role when present. Each call returns a new document.
 */
package com.lanbelor.soap.fault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP 1.2 fault, built from its parts and returned by getDocument() as a document whose root is
 * the env:Fault element, ready to be put into a SOAP 1.2 body by SoapMessageCreator.
 * <p>
 * The first code is the fault code. SOAP 1.2 allows only VersionMismatch, MustUnderstand,
 * DataEncodingUnknown, Sender and Receiver there; any other first code is written as a Subcode of
 * env:Receiver. Further codes become nested Subcodes.
 */
public class Fault
{
	public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * Compared against the local part only, so "s:Sender" counts as standard as well as "Sender".
	 */
	private static final String[] STANDARD_CODES = { "VersionMismatch", "MustUnderstand", "DataEncodingUnknown", "Sender", "Receiver" };

	private final List<FaultCode> codes = new ArrayList<FaultCode>();
	private final List<FaultReason> reasons = new ArrayList<FaultReason>();
	/**
	 * Only one node and one role are kept; a second addNode or addRole replaces the first.
	 */
	private FaultNode node;
	private FaultRole role;

	public void addCode(FaultCode code)
	{
		codes.add(code);
	}

	public void addReason(FaultReason reason)
	{
		reasons.add(reason);
	}

	public void addNode(FaultNode node)
	{
		this.node = node;
	}

	public void addRole(FaultRole role)
	{
		this.role = role;
	}

	public List<FaultCode> getCodes()
	{
		return codes;
	}

	public List<FaultReason> getReasons()
	{
		return reasons;
	}

	/**
	 * @return a new document with the env:Fault element as root
	 */
	public Document getDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().newDocument();
		Element fault = doc.createElementNS(SOAP12_NS, "env:Fault");
		// The env prefix is declared on the root because code values such as "env:Receiver" are
		// text. A serializer would not bind a prefix used only in text on its own.
		fault.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:env", SOAP12_NS);
		doc.appendChild(fault);

		List<String> values = new ArrayList<String>();
		for (FaultCode c : codes)
		{
			// Null entries and codes with a null value are dropped before the chain is built.
			if (c != null && c.getValue() != null)
				values.add(c.getValue());
		}
		// For codes ["XDSRegistryError"] the values become ["env:Receiver", "XDSRegistryError"].
		// For ["Sender"] they become ["env:Sender"]. A standard code that already has a prefix,
		// such as "s:Sender", is left as it is.
		if (values.isEmpty() || !isStandardCode(values.get(0)))
			values.add(0, "env:Receiver");
		else if (values.get(0).indexOf(':') == -1)
			values.set(0, "env:" + values.get(0));

		Element parent = append(fault, "Code", null);
		// The first value goes directly under Code. Each later value opens a Subcode under the
		// previous level, so three values nest two Subcodes deep.
		for (int i = 0; i < values.size(); i++)
		{
			if (i > 0)
				parent = append(parent, "Subcode", null);
			append(parent, "Value", values.get(i));
		}

		Element reason = append(fault, "Reason", null);
		// The placeholder is added to the reasons list itself, so getReasons shows it after this
		// call and later calls do not add another.
		if (reasons.isEmpty())
			reasons.add(new FaultReason(null, ""));
		for (FaultReason r : reasons)
		{
			Element text = append(reason, "Text", r.getText() == null ? "" : r.getText());
			// The lang is never null, because FaultReason defaults it to "en".
			text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", r.getLang());
		}
		if (node != null && node.getNode() != null)
			append(fault, "Node", node.getNode());
		if (role != null && role.getRole() != null)
			append(fault, "Role", role.getRole());
		return doc;
	}

	private static boolean isStandardCode(String value)
	{
		// Without a colon, indexOf gives -1 and the whole value is compared.
		String local = value.substring(value.indexOf(':') + 1);
		for (String s : STANDARD_CODES)
		{
			if (s.equals(local))
				return true;
		}
		return false;
	}

	private static Element append(Element parent, String localName, String text)
	{
		Element e = parent.getOwnerDocument().createElementNS(SOAP12_NS, "env:" + localName);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
