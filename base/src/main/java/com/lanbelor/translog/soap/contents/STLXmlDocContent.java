/*
 * Stores a DOM document as STL content. write turns it into bytes with an identity transformer,
 * and read parses those bytes back into a namespace-aware document. On failure write logs the
 * error and stores an error text, while read throws.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * An XML document recorded in an STL.
 */
public class STLXmlDocContent extends STLContent<Document> {

	public STLXmlDocContent(Document content, String description) {
		super(content, description);
	}

	protected byte[] write(STL l) {
		// A null document is stored as zero bytes; read throws on those, since empty input is not
		// XML.
		if (getContent() == null) return new byte[0];
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A transformer built without a stylesheet copies the tree unchanged into the byte
			// stream.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getContent()), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			l.error("unable to write XML document '" + getDescription() + "'", e);
			// The error text stands in for the document, so the STL entry is still written.
			return ("unable to write XML document :" + e).getBytes(StandardCharsets.UTF_8);
		}
	}

	public Document read(byte[] out) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is off by default in DocumentBuilderFactory; without it,
			// getLocalName and namespace lookups on the parsed nodes give null.
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(out));
		} catch (Exception e) {
			throw new RuntimeException("unable to read XML document :" + e.getMessage(), e);
		}
	}

	public String getType() {
		return STLContentTypes.XmlDoc.name();
	}
}
