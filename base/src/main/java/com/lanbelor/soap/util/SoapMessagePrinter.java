/*
 * Writes a readable dump of a SOAPMessage to a stream for logging. A single stateless instance
 * does the work: it writes the MIME headers, serialises the envelope with an indenting identity
 * Transformer, and lists each attachment's metadata. All text goes through one UTF-8 writer that
 * is flushed at the end.
 */
package com.lanbelor.soap.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Prints a SOAP message for logs: a title line, the MIME headers, the indented envelope and one
 * line per attachment (content id, type and size; the attachment content itself is not printed).
 */
public class SoapMessagePrinter
{
	/**
	 * The printer keeps no state, so one shared instance can serve all callers.
	 */
	private static final SoapMessagePrinter instance = new SoapMessagePrinter();

	private SoapMessagePrinter()
	{
	}

	public static SoapMessagePrinter getInstance()
	{
		return instance;
	}

	/**
	 * @param msg the message to print
	 * @param title a heading written before the message, e.g. "REQUEST"
	 * @param out receives the text (UTF-8); it is flushed, not closed
	 */
	public void printMessage(SOAPMessage msg, String title, OutputStream out) throws IOException, SOAPException
	{
		// The writer is flushed but never closed, because closing it would also close the caller's
		// stream.
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write("----- " + title + " -----\n");
		if (msg == null)
		{
			w.write("null\n");
			// Flushed before the early return; otherwise the title and "null" could stay in the
			// writer's buffer.
			w.flush();
			return;
		}
		Iterator<?> it = msg.getMimeHeaders().getAllHeaders();
		while (it.hasNext())
		{
			MimeHeader h = (MimeHeader) it.next();
			w.write(h.getName() + ": " + h.getValue() + "\n");
		}
		w.write("\n");
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// A vendor output property understood by the JDK's built-in transformer; it sets the
			// indent width, which OutputKeys.INDENT alone does not.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(msg.getSOAPPart().getEnvelope()), new StreamResult(w));
		}
		catch (SOAPException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SOAPException("unable to print the SOAP envelope: " + e.getMessage(), e);
		}
		w.write("\n");
		Iterator<?> at = msg.getAttachments();
		int i = 0;
		while (at.hasNext())
		{
			AttachmentPart part = (AttachmentPart) at.next();
			// The attachments are numbered from 0 in the order the message returns them. In SAAJ,
			// getSize gives -1 when the size cannot be determined.
			w.write("attachment " + (i++) + ": Content-ID " + part.getContentId() + ", Content-Type " + part.getContentType() + ", size " + part.getSize() + " bytes\n");
		}
		w.flush();
	}
}
