/*
 * Turns a DOM node into UTF-8 XML bytes on a caller's stream through an identity JAXP transformer.
 * Every public method ends in the static write, which sets the encoding, the output method and
 * whether the XML declaration is emitted, and which XmlDumpUtil also calls directly.
 */
package com.lanbelor.xml.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes DOM documents and elements as UTF-8 XML text, unindented. Documents get an XML
 * declaration, elements do not. Namespace declarations the nodes need are written even where the
 * DOM carries them only as namespace URIs.
 */
public class XmlSerializer {

	public void serialize(Document doc, OutputStream out) throws IOException {
		write(doc, out, false);
	}

	public void serialize(Node elem, OutputStream out) throws IOException {
		// Any node other than a Document is written without a declaration, since a declaration
		// belongs only at the start of a whole document.
		write(elem, out, elem.getNodeType() != Node.DOCUMENT_NODE);
	}

	/**
	 * @return the document as a string
	 */
	public String serialize(Document doc) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		write(doc, bos, false);
		// Decoded with the same UTF-8 the transformer wrote, so non-ASCII text comes back
		// unchanged.
		return bos.toString("UTF-8");
	}

	static void write(Node node, OutputStream out, boolean omitDeclaration) throws IOException {
		// the JDK's own transformer, whichever other XSLT engine is on the class path
		try {
			// A new Transformer is made on every call, so no transformer state is kept between
			// writes.
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			t.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException e) {
			// The transform failure is wrapped as an IOException naming the node, so callers
			// handle a single exception type.
			throw new IOException("XmlSerializer - unable to write " + node.getNodeName() + ": " + e.getMessage(), e);
		}
		// The stream is flushed but never closed; the caller still owns it.
		out.flush();
	}
}
