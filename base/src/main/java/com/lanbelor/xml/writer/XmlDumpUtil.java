/*
 * Serializes a whole document, with XML declaration, or a single element, without one, into a byte
 * array through XmlSerializer.write; the string forms decode those bytes as UTF-8, the encoding
 * write is told to produce.
 */
package com.lanbelor.xml.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Short forms of {@link XmlSerializer} for logs and byte buffers.
 */
public class XmlDumpUtil {

	public static String xmlToString(Document doc) throws IOException {
		return new String(xmlToByteA(doc), "UTF-8");
	}

	public static byte[] xmlToByteA(Document doc) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer.write(doc, bos, false);
		return bos.toByteArray();
	}

	public static String elemToString(Element elem) throws IOException {
		return new String(elemToByteA(elem), "UTF-8");
	}

	public static byte[] elemToByteA(Element elem) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer.write(elem, bos, true);
		return bos.toByteArray();
	}
}
