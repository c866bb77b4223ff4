package com.lanbelor.adapter.util;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

/**
 * Helpers of the XDS source side of the adapter.
 */
public class XdsSrcSender
{
	/**
	 * @return the SOAP message as text (its whole MIME content for a message with attachments), so
	 *         a caller can search it, e.g. for the ebXML status
	 */
	public static String formatSoapMsg(SOAPMessage msg, ArchiveLogMessage log) throws Exception
	{
		if (msg == null)
			throw new Exception("XdsSrcSender.formatSoapMsg: SOAP message is null");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String s = new String(out.toByteArray(), "UTF-8");
		if (log != null && log.shouldLogFinest())
			log.finest("XdsSrcSender SOAP message :\n" + s);
		return s;
	}
}
