/*
 * Parses XML from files, streams, byte arrays or strings into namespace aware DOM documents
 * through one DocumentBuilder set up in the constructor, and makes empty documents from the same
 * builder. It can also copy a single element into a document of its own, and find the href of a
 * top-level xml-stylesheet processing instruction, optionally removing that instruction.
 */
package com.lanbelor.xml.reader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML into namespace aware W3C DOM documents. One instance is not meant for parallel use;
 * callers create one per read.
 */
public class XmlReader {

	/**
	 * Built once; every read and newDocument call goes through this one builder.
	 */
	private final DocumentBuilder builder;

	public XmlReader() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness elements would have null local names and namespace URIs.
		dbf.setNamespaceAware(true);
		try {
			// Secure processing on, external entities, external DTD loading and XInclude off, so
			// the parser reads nothing beyond the given input.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// An unsupported feature lands here too, since setFeature also throws
			// ParserConfigurationException.
			throw new IllegalStateException("XmlReader - no namespace aware DOM parser available", e);
		}
	}

	public Document read(File file) throws SAXException, IOException {
		return builder.parse(file);
	}

	public Document read(InputStream in) throws SAXException, IOException {
		return builder.parse(in);
	}

	public Document read(byte[] xml) throws SAXException, IOException, ParserConfigurationException {
		return builder.parse(new ByteArrayInputStream(xml));
	}

	/**
	 * @param xml the XML text itself (not a file name)
	 */
	public Document read(String xml) throws SAXException, IOException {
		// Wrapping the text in a StringReader makes the parser read the characters themselves;
		// builder.parse(String) would treat its argument as a URI.
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Copies the element (deep) into a new document of its own. Namespace declarations the element
	 * inherits from its ancestors are copied onto the new root, so prefixed attribute values such
	 * as xsi:type="hl7:II" still resolve.
	 */
	public Document read(Element elem) {
		Document doc = builder.newDocument();
		// importNode copies the subtree into the new document and leaves the original in place.
		Element root = (Element) doc.importNode(elem, true);
		// Walks up from the nearest ancestor and stops at the Document node. A nearer declaration
		// wins because a name already on the root is not overwritten, and the element's own
		// declarations were copied with it by importNode.
		for (Node p = elem.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
			NamedNodeMap attrs = p.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				String n = a.getNodeName();
				if ((n.equals("xmlns") || n.startsWith("xmlns:")) && !root.hasAttribute(n))
					root.setAttributeNS("http://www.w3.org/2000/xmlns/", n, a.getValue());
			}
		}
		// Appended only after the declarations are set, so the copy becomes the document element
		// with them in place.
		doc.appendChild(root);
		return doc;
	}

	public Document newDocument() {
		return builder.newDocument();
	}

	/**
	 * Reads the href of the document's &lt;?xml-stylesheet ...?&gt; processing instruction.
	 *
	 * @param bolRemove also remove that processing instruction from the document
	 * @return the href, or null if the document has no stylesheet instruction
	 */
	public static String extractStyleSheetUrl(Document doc, boolean bolRemove) {
		// Only the document's top-level children are searched, and the first stylesheet
		// instruction with a readable href wins.
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && "xml-stylesheet".equals(((ProcessingInstruction) n).getTarget())) {
				String data = ((ProcessingInstruction) n).getData();
				int i = data.indexOf("href");
				if (i < 0)
					continue;
				// For data type="text/xsl" href = "a.xsl", the '=' after href is found, blanks are
				// skipped, q lands on the opening quote, and the same quote character ends the
				// value, giving a.xsl; single quotes work the same way.
				i = data.indexOf('=', i);
				int q = i + 1;
				while (q < data.length() && Character.isWhitespace(data.charAt(q)))
					q++;
				if (q >= data.length())
					continue;
				char quote = data.charAt(q);
				int end = data.indexOf(quote, q + 1);
				if (end < 0)
					continue;
				String href = data.substring(q + 1, end);
				if (bolRemove)
					doc.removeChild(n);
				return href;
			}
		}
		return null;
	}
}
