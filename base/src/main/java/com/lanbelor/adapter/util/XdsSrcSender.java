/*
 * Sends an XDS submission to a configured connection and turns the answer into a pass or a throw.
 * send builds a SOAP 1.2 security endpoint, adding the cached dummy assertion from
 * MXUADummyTokenHolder when the token configuration asks for one. Callers then run formatSoapMsg
 * on the returned message and pass the text to checkXdsRsp.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XDS source side of the adapter: sends a submission (Provide and Register Document Set-b,
 * SOAP 1.2) to the repository of a configured source connection, with a dummy identity token
 * when the adapter's token configuration asks for one, and checks the answer.
 */
public class XdsSrcSender
{
	private final ArchiveLogMessage log;
	private final MXUADummyTokenCfg tokenCfg;

	/**
	 * @param tokenCfg the dummy token to send in the WS-Security header; null or not
	 *            createToken: none
	 */
	public XdsSrcSender(ArchiveLogMessage log, MXUADummyTokenCfg tokenCfg)
	{
		this.log = log;
		this.tokenCfg = tokenCfg;
	}

	/**
	 * Sends the submission to the repository of the connection.
	 *
	 * @param metadata the SubmitObjectsRequest (MetadataCreator)
	 * @param documents the documents, sent under their document ids; null or empty for metadata
	 *            only
	 * @return the answer of the repository (check it with checkXdsRsp)
	 * @throws Exception the request could not be sent or answered
	 */
	public SOAPMessage send(XdsAuditParameter audit, Document metadata, SourceDocumentItem[] documents, BrineZaConnectionCfg cfg) throws Exception
	{
		// The token comes from the holder's cache, keyed by the configuration, so repeated sends
		// reuse one assertion until it nears expiry.
		Element token = (tokenCfg != null && tokenCfg.isCreateToken()) ? MXUADummyTokenHolder.instnace().getDummyAssertion(tokenCfg, log) : null;
		SoapSecurityEndpoint ep = new SoapSecurityEndpoint(cfg.getUrl(), "SOAP 1.2 Protocol", token);
		if (log != null)
			log.addInfo("XdsSrcSender.send: " + (documents == null ? 0 : documents.length) + " document(s) to " + cfg + (token == null ? "" : " with dummy token"));
		// without listeners a connection error is thrown
		return new XdsSourceRequest(cfg.getXdsSource()).request(audit, metadata, documents, ep);
	}

	/**
	 * Checks the (formatted) answer of a submission for the ebXML status Success (short or full
	 * form); any other status, PartialSuccess included, throws.
	 *
	 * @param rspStr the answer as text (formatSoapMsg)
	 * @param cfg the connection the answer came from (for the message)
	 */
	public static void checkXdsRsp(String rspStr, ArchiveLogMessage log, BrineZaConnectionCfg cfg) throws Exception
	{
		// A plain substring search over the whole message text: either attribute form anywhere in
		// it counts as success, and a null answer always fails.
		if (rspStr != null && (rspStr.indexOf("status=\"Success\"") != -1
				|| rspStr.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") != -1))
		{
			if (log != null)
				log.addInfo("XdsSrcSender.checkXdsRsp: submission to " + (cfg == null ? null : cfg.getName()) + " successful");
			return;
		}
		if (log != null)
			log.addError("XdsSrcSender.checkXdsRsp: submission to " + cfg + " NOT successful, answer:\n" + rspStr);
		// The exception carries the full answer text, so the caller's error shows what the
		// repository returned.
		throw new Exception("XDS submission to " + (cfg == null ? null : cfg.getUrl()) + " was NOT successful: " + rspStr);
	}

	/**
	 * @return the SOAP message as text (its whole MIME content for a message with attachments), so
	 *         a caller can search it, e.g. for the ebXML status
	 */
	public static String formatSoapMsg(SOAPMessage msg, ArchiveLogMessage log) throws Exception
	{
		if (msg == null)
			throw new Exception("XdsSrcSender.formatSoapMsg: SOAP message is null");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeTo emits the full message, with MIME boundaries and attachments when there are any.
		// The bytes are decoded as UTF-8 whatever charset the message declares.
		msg.writeTo(out);
		String s = new String(out.toByteArray(), "UTF-8");
		if (log != null && log.shouldLogFinest())
			log.finest("XdsSrcSender SOAP message :\n" + s);
		return s;
	}
}
