/*
 * Rewrites an HL7 v2 message with an XSLT stylesheet by round-tripping it through the HL7 XML
 * encoding. The stylesheet must produce HL7 v2 XML, since its output is parsed back with the same
 * XML parser.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMSource;

/**
 * Transforms HL7 v2 messages with XSLT: the message is encoded in the HL7 v2 XML encoding, the
 * stylesheet is applied and its result is parsed as the new message.
 */
public class HL7Transformer
{
	/** @return the transformed message */
	public static Message applyStylesheet(Message msg, Document xsl) throws Exception
	{
		// The parser shares the non-validating context of ConfigUtils.newParser, so the reparsed
		// output is not checked against field rules.
		DefaultXMLParser xml = new DefaultXMLParser(ConfigUtils.newParser().getHapiContext());
		String in = xml.encode(msg);
		// A new transformer is compiled from the stylesheet on every call.
		Transformer tr = TransformerFactory.newInstance().newTransformer(new JDOMSource(xsl));
		StringWriter out = new StringWriter();
		tr.transform(new StreamSource(new StringReader(in)), new StreamResult(out));
		return xml.parse(out.toString());
	}
}
