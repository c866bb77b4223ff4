package com.lanbelor.xds.util;

import com.lanbelor.xds.metadata.Identifier;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for ebRIM/ebRS 3.0 messages: new documents, child lookup by namespace and local
 * name, the status and registry errors of a response, serialization.
 */
public class RimUtil
{
	/**
	 * @return a new empty namespace aware document
	 */
	public static Document newDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	/**
	 * @return the direct child elements of e with that namespace and local name (namespace null:
	 *         any namespace)
	 */
	public static List<Element> getChildren(Element e, String ns, String localName)
	{
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
				l.add((Element) n);
		}
		return l;
	}

	/**
	 * @return the first direct child element, null if none
	 */
	public static Element getChild(Element e, String ns, String localName)
	{
		List<Element> l = getChildren(e, ns, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * @return e itself if it has that name, else its first descendant with that name, else null
	 */
	public static Element findElement(Element e, String ns, String localName)
	{
		if (e == null)
			return null;
		if (localName.equals(e.getLocalName()) && (ns == null || ns.equals(e.getNamespaceURI())))
			return e;
		NodeList nl = e.getElementsByTagNameNS(ns == null ? "*" : ns, localName);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/**
	 * @return the value of the LocalizedString of a Name or Description element, null if none
	 */
	public static String getLocalizedString(Element nameOrDescription)
	{
		if (nameOrDescription == null)
			return null;
		Element ls = getChild(nameOrDescription, Identifier.NS_RIM, "LocalizedString");
		return ls == null || !ls.hasAttribute("value") ? null : ls.getAttribute("value");
	}

	/**
	 * @return the values of a Slot element
	 */
	public static List<String> getSlotValues(Element slot)
	{
		List<String> l = new ArrayList<String>();
		Element vl = getChild(slot, Identifier.NS_RIM, "ValueList");
		if (vl != null)
		{
			for (Element v : getChildren(vl, Identifier.NS_RIM, "Value"))
				l.add(v.getTextContent());
		}
		return l;
	}

	/**
	 * @return the status of the (first) RegistryResponse or AdhocQueryResponse at or below e, null
	 *         if there is none
	 */
	public static String getResponseStatus(Element e)
	{
		Element r = findResponse(e);
		return r == null || !r.hasAttribute("status") ? null : r.getAttribute("status");
	}

	private static Element findResponse(Element e)
	{
		Element r = findElement(e, Identifier.NS_QUERY, "AdhocQueryResponse");
		if (r == null)
			r = findElement(e, Identifier.NS_RS, "RegistryResponse");
		return r;
	}

	/**
	 * @return the RegistryError elements at or below e, each {errorCode, codeContext, severity,
	 *         location}
	 */
	public static List<String[]> getRegistryErrors(Element e)
	{
		List<String[]> l = new ArrayList<String[]>();
		if (e == null)
			return l;
		NodeList nl = e.getElementsByTagNameNS(Identifier.NS_RS, "RegistryError");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element r = (Element) nl.item(i);
			l.add(new String[] { attr(r, "errorCode"), attr(r, "codeContext"), attr(r, "severity"), attr(r, "location") });
		}
		return l;
	}

	private static String attr(Element e, String name)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * @return true for the status Success (ebRS or the short form)
	 */
	public static boolean isSuccess(String status)
	{
		return status != null && (status.equals(Identifier.ResponseStatus_Success) || status.equals("Success"));
	}

	/**
	 * @return true for the status Failure (ebRS or the short form)
	 */
	public static boolean isFailure(String status)
	{
		return status != null && (status.equals(Identifier.ResponseStatus_Failure) || status.equals("Failure"));
	}

	/**
	 * @return the node as XML text (UTF-8, no declaration)
	 */
	public static String toString(Node n)
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(n), new StreamResult(out));
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			return String.valueOf(n);
		}
	}
}
