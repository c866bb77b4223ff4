/*
 * Both serialize forms go through write, which either copies the envelope with an XSLT identity
 * transformer or writes MIME header lines followed by SAAJ's writeTo. deserialize reverses either
 * form by peeking at the first byte that is neither whitespace nor part of a UTF-8 byte order
 * mark: "<" means a bare envelope for fromEnvelope, anything else a header block read line by line
 * with readLine. Message factories come from SoapMessageCreator's shared cache. The class keeps no
 * state between calls.
 */
package com.lanbelor.soap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes SOAP messages (1.1 or 1.2) to bytes or files and reads them back, e.g. to keep them in
 * the forward queue or to send one as attachment.
 * <p>
 * With withMimeHeaders the bytes are the MIME headers of the message ("Name: value" lines, an
 * empty line) followed by the message as sent over HTTP, attachments included; deserialize reads
 * that form back. Without, the bytes are the SOAP envelope only (indented on request), which
 * deserialize also reads.
 */
public class SoapSerializer_12
{
	/**
	 * @return the complete message with its MIME headers
	 */
	public byte[] serialize(SOAPMessage msg) throws IOException, SOAPException
	{
		return serialize(msg, false, true);
	}

	/**
	 * @param indent indent the envelope (only used when the envelope is written alone)
	 * @param withMimeHeaders write MIME headers and the complete message, else the envelope only
	 */
	public byte[] serialize(SOAPMessage msg, boolean indent, boolean withMimeHeaders) throws IOException, SOAPException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(msg, out, indent, withMimeHeaders);
		return out.toByteArray();
	}

	/**
	 * Writes the message to a file, see serialize(SOAPMessage, boolean, boolean).
	 */
	public void serialize(SOAPMessage msg, File f, boolean indent, boolean withMimeHeaders) throws IOException, SOAPException
	{
		// An existing file is overwritten, and the stream is closed even when writing fails.
		try (OutputStream out = new FileOutputStream(f))
		{
			write(msg, out, indent, withMimeHeaders);
		}
	}

	private void write(SOAPMessage msg, OutputStream out, boolean indent, boolean withMimeHeaders) throws IOException, SOAPException
	{
		// Saving first brings the MIME headers, Content-Type above all, in line with the content
		// before they are written out.
		if (msg.saveRequired())
			msg.saveChanges();
		if (!withMimeHeaders)
		{
			try
			{
				Transformer t = TransformerFactory.newInstance().newTransformer();
				if (indent)
				{
					t.setOutputProperty(OutputKeys.INDENT, "yes");
					// The indent-amount key is an extension of the Xalan-based transformer that
					// ships with the JDK.
					t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				}
				t.transform(new DOMSource(msg.getSOAPPart().getEnvelope()), new StreamResult(out));
			}
			catch (SOAPException e)
			{
				// A SOAPException from getEnvelope is passed on unchanged; only transformer and
				// other errors are wrapped.
				throw e;
			}
			catch (Exception e)
			{
				throw new SOAPException("unable to write the SOAP envelope: " + e.getMessage(), e);
			}
			return;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<?> it = msg.getMimeHeaders().getAllHeaders();
		while (it.hasNext())
		{
			MimeHeader h = (MimeHeader) it.next();
			// Line breaks inside a value collapse into one space, so each header stays on one line
			// for deserialize; a folded multipart Content-Type, for example, comes out as a single
			// line.
			sb.append(h.getName()).append(": ").append(h.getValue().replaceAll("[\r\n]+", " ")).append("\r\n");
		}
		sb.append("\r\n");
		// ISO-8859-1 maps each char below 256 to one byte, the same mapping readLine uses to turn
		// bytes back into chars.
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		msg.writeTo(out);
	}

	public SOAPMessage deserialize(byte[] data) throws IOException, SOAPException
	{
		return deserialize(new ByteArrayInputStream(data));
	}

	/**
	 * Reads a message written by serialize, with or without MIME headers.
	 */
	public SOAPMessage deserialize(InputStream in) throws IOException, SOAPException
	{
		BufferedInputStream bin = new BufferedInputStream(in);
		// The mark lets the parser read the peeked bytes again; reset only works while fewer than
		// 8192 bytes have been read since it.
		bin.mark(8192);
		int c;
		do
		{
			c = bin.read();
		}
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xEF || c == 0xBB || c == 0xBF);
		bin.reset();
		if (c == '<')
			return fromEnvelope(bin);

		MimeHeaders headers = new MimeHeaders();
		String line;
		// The header block ends at the first empty line or at end of stream; a line without a
		// colon, or starting with one, is dropped, and only the first colon splits a line, so a
		// value such as cid:x keeps its own colon.
		while ((line = readLine(bin)) != null && line.length() > 0)
		{
			int i = line.indexOf(':');
			if (i > 0)
				headers.addHeader(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		// The factory needs the Content-Type to find the SOAP version and the multipart layout, so
		// without one nothing can be read.
		if (headers.getHeader("Content-Type") == null)
			throw new SOAPException("no Content-Type in the serialized SOAP message");
		SOAPMessage msg = SoapMessageCreator.getMessageFactory(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, bin);
		// read the whole message now, the stream may be closed after this call
		msg.getSOAPPart().getEnvelope();
		msg.countAttachments();
		return msg;
	}

	private static SOAPMessage fromEnvelope(InputStream in) throws IOException, SOAPException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new SOAPException("unable to parse the SOAP envelope: " + e.getMessage(), e);
		}
		String ns = doc.getDocumentElement().getNamespaceURI();
		// Any root namespace other than the SOAP 1.1 envelope, including none, is taken as SOAP
		// 1.2.
		String protocol = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(ns) ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL;
		SOAPMessage msg = SoapMessageCreator.getMessageFactory(protocol).createMessage();
		msg.getSOAPPart().setContent(new DOMSource(doc));
		// Saving sets the MIME headers of the new message to match the content taken from the DOM.
		msg.saveChanges();
		return msg;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// Reads up to LF and drops every CR, so both CRLF and LF endings work; null comes only at
		// end of stream with nothing read, so a last line without an ending is still returned.
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				b.write(c);
		}
		if (c == -1 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
