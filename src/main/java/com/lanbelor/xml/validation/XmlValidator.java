/*
 * Validates with the standard javax.xml.validation API. Both public methods turn their schema
 * inputs into Source objects and pass them to one private method, which compiles a new Schema and
 * validates the node as a DOMSource. The streams passed in are not closed here.
 */
package com.lanbelor.xml.validation;

import java.io.File;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Node;

/**
 * Validates a DOM document or element against W3C XML schemas. Any schema error makes validate
 * throw, with the parser's message (line and column included).
 */
public class XmlValidator {

	/**
	 * @param schemas the schema documents; the first is the main one, the others are those it
	 *            needs
	 */
	public void validate(Node node, InputStream[] schemas) throws Exception {
		Source[] sources = new Source[schemas.length];
		for (int i = 0; i < schemas.length; i++)
			sources[i] = new StreamSource(schemas[i]);
		validate(node, sources);
	}

	public void validate(Node node, File schema) throws Exception {
		validate(node, new Source[] { new StreamSource(schema) });
	}

	private void validate(Node node, Source[] schemas) throws Exception {
		// Nothing is cached, so the schemas are parsed again on every call. A schema that cannot
		// be compiled and a node that is invalid both surface as exceptions from here.
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemas);
		schema.newValidator().validate(new DOMSource(node));
	}
}
