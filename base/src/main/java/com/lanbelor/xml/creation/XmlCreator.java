package com.lanbelor.xml.creation;

import com.lanbelor.xml.reader.XmlReader;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers that build DOM documents: new documents, child elements, attributes and text.
 * Elements are created in the parent's document.
 */
public class XmlCreator {

	/**
	 * @return a new, empty document with a root element of this name (no namespace)
	 */
	public static Document createDocument(String rootName) throws Exception {
		Document doc = new XmlReader().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return doc;
	}

	/**
	 * @return a new, empty document whose root element is in the given namespace; the qualified
	 *         name may carry a prefix ("hl7:ClinicalDocument")
	 */
	public static Document createDocumentWithNS(String qualifiedName, String namespaceURI) throws Exception {
		Document doc = new XmlReader().newDocument();
		doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
		return doc;
	}

	/** parses XML bytes */
	public static Document createDocument(byte[] xml) throws Exception {
		return new XmlReader().read(xml);
	}

	/** parses XML from a stream */
	public static Document createDocument(InputStream in) throws Exception {
		return new XmlReader().read(in);
	}

	/** parses XML text */
	public static Document convertDocument(String xml) throws Exception {
		return new XmlReader().read(xml);
	}

	/** copies the element (deep) into a new document of its own */
	public static Document convertDocument(Element elem) throws Exception {
		return new XmlReader().read(elem);
	}

	/** appends a child element without namespace */
	public static Element appendElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/** appends a child element without namespace with this text content (none if null) */
	public static Element appendElement(Element parent, String name, String textContent) {
		Element e = appendElement(parent, name);
		if (textContent != null)
			e.setTextContent(textContent);
		return e;
	}

	/** appends a child element without namespace that carries one attribute */
	public static Element appendElement(Element parent, String name, String attrName, String attrValue) {
		Element e = appendElement(parent, name);
		addAttribute(e, attrName, attrValue);
		return e;
	}

	/** appends a child element in a namespace; the qualified name may carry a prefix */
	public static Element appendElementNS(Element parent, String namespaceURI, String qualifiedName) {
		Element e = parent.getOwnerDocument().createElementNS(namespaceURI, qualifiedName);
		parent.appendChild(e);
		return e;
	}

	/** appends a child element in a namespace with this text content (none if null) */
	public static Element appendElementNS(Element parent, String namespaceURI, String qualifiedName, String textContent) {
		Element e = appendElementNS(parent, namespaceURI, qualifiedName);
		if (textContent != null)
			e.setTextContent(textContent);
		return e;
	}

	/** appends a child element in a namespace that carries one attribute */
	public static Element appendElementNS(Element parent, String namespaceURI, String qualifiedName, String attrName, String attrValue) {
		Element e = appendElementNS(parent, namespaceURI, qualifiedName);
		addAttribute(e, attrName, attrValue);
		return e;
	}

	public static void addAttribute(Element elem, String name, String value) {
		elem.setAttribute(name, value);
	}

	/** e.g. addAttributeNS(e, "http://www.w3.org/2000/xmlns/", "xmlns:itk", "urn:nhs-itk:ns:201005") */
	public static void addAttributeNS(Element elem, String namespaceURI, String qualifiedName, String value) {
		elem.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	public static void addCDATASection(Element elem, String data) {
		elem.appendChild(elem.getOwnerDocument().createCDATASection(data));
	}

	/** replaces the element's content by this text */
	public static void setContent(Element elem, String text) {
		elem.setTextContent(text);
	}
}
