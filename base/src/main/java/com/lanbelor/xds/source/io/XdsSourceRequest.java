/*
 * Acts as the XDS document source. request wraps the SubmitObjectsRequest and an xdsb:Document
 * element per item into a ProvideAndRegister body and attaches each item's bytes under a fresh
 * content id; registerMetadata sends metadata alone under any action. Both pass through send,
 * which audits, reads the RegistryResponse status and tells every listener. Failures go through
 * connectionError, which throws when no listener is registered and otherwise notifies the
 * listeners and returns null. One XdsSoapClient, built in the constructor, carries the timeouts
 * and log stream for every send.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.io.XdsSoapClient;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.util.RimUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XDS document source: Provide and Register Document Set-b (ITI-41, also XDR) with the
 * metadata of a MetadataCreator and the documents as MTOM/XOP attachments. The outcome goes to
 * the SoapResponseListeners: the RegistryResponse status Success as success, any other status
 * as error answer, a request that could not be sent or answered (also a SOAP fault) as
 * connection error. Without listeners a connection error is thrown.
 */
public class XdsSourceRequest
{
	private static final Logger logger = Logger.getLogger(XdsSourceRequest.class);

	/**
	 * May be null; it names the client and supplies its key stores.
	 */
	protected final XdsSource source;
	/**
	 * Shared by every send of this object, so the timeout and log setters affect all later
	 * requests.
	 */
	protected final XdsSoapClient client;
	/**
	 * Notified in the order added; the same listener added twice is told twice.
	 */
	private final List<SoapResponseListener> listeners = new ArrayList<SoapResponseListener>();

	public XdsSourceRequest()
	{
		this(null);
	}

	/**
	 * @param source the configured source (key stores for https), may be null
	 */
	public XdsSourceRequest(XdsSource source)
	{
		this.source = source;
		// The client name is the source's name, or "XdsSource" when there is no source.
		this.client = new XdsSoapClient(source == null ? "XdsSource" : source.getName(), source);
	}

	public void addSoapResponseListener(SoapResponseListener l)
	{
		listeners.add(l);
	}

	public void setLogOutputStream(OutputStream out)
	{
		client.setLogOutputStream(out);
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		client.setConnectionTimeout(connectionTimeout);
	}

	public void setReadTimeout(int readTimeout)
	{
		client.setReadTimeout(readTimeout);
	}

	/**
	 * Provide and Register of one document (null: metadata only).
	 */
	public SOAPMessage request(XdsAuditParameter audit, Document metadata, SourceDocumentItem document, SoapSecurityEndpoint endpoint) throws SoapRequestException
	{
		// A null document becomes an empty array, so the request carries metadata and no
		// attachments.
		return request(audit, metadata, document == null ? new SourceDocumentItem[0] : new SourceDocumentItem[] { document }, endpoint);
	}

	/**
	 * Provide and Register.
	 * 
	 * @param metadata the SubmitObjectsRequest
	 * @param documents the documents, sent under their document ids; may be null
	 * @return the answer, null after a connection error
	 */
	public SOAPMessage request(XdsAuditParameter audit, Document metadata, SourceDocumentItem[] documents, SoapSecurityEndpoint endpoint) throws SoapRequestException
	{
		SourceDocumentItem[] items = documents == null ? new SourceDocumentItem[0] : documents;
		try
		{
			Document body = RimUtil.newDocument();
			Element root = body.createElementNS(Identifier.NS_XDSB, "xdsb:ProvideAndRegisterDocumentSetRequest");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdsb", Identifier.NS_XDSB);
			body.appendChild(root);
			// The SubmitObjectsRequest is imported as a deep copy and becomes the first child,
			// ahead of the Document elements.
			root.appendChild(body.importNode(metadata.getDocumentElement(), true));
			SoapAttachment[] atts = new SoapAttachment[items.length];
			for (int i = 0; i < items.length; i++)
			{
				// The index keeps ids distinct within one request, and nanoTime varies them
				// between requests.
				String cid = "doc" + i + "." + System.nanoTime() + "@lanbelor.xds";
				Element d = body.createElementNS(Identifier.NS_XDSB, "xdsb:Document");
				// The id attribute carries the item's document id, which ties the content to its
				// entry in the metadata.
				d.setAttribute("id", items[i].getDocumentID());
				Element inc = body.createElementNS(Identifier.NS_XOP, "xop:Include");
				inc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xop", Identifier.NS_XOP);
				inc.setAttribute("href", "cid:" + cid);
				d.appendChild(inc);
				root.appendChild(d);
				// Falls back to application/octet-stream when the item has no metadata or no mime
				// type.
				String mime = items[i].getMetadata() != null && items[i].getMetadata().getMimeType() != null ? items[i].getMetadata().getMimeType().getMimeType()
						: "application/octet-stream";
				// The whole content is read into memory before the message is built.
				atts[i] = new SoapAttachment(new DataHandler(new ByteArrayDataSource(read(items[i]), mime)), mime, cid);
			}
			SOAPMessage rq = new SoapMessageCreator().createSoapAttachment(new SoapParameter(endpoint, Identifier.Action_ProvideAndRegister), body, atts);
			// Set before sending, so the audit lists the document uniqueIds even when the send
			// fails.
			if (audit != null)
				audit.setDocumentUIDs(uniqueIds(metadata));
			return send(audit, rq, endpoint, metadata, items, Identifier.Action_ProvideAndRegister);
		}
		catch (SoapRequestException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			return connectionError(new SoapRequestException("Provide and Register to " + endpoint.getEndpoint() + " not sent :" + e.getMessage(), e), metadata, items);
		}
	}

	private static byte[] read(SourceDocumentItem item) throws java.io.IOException
	{
		// A SourceDocument hands over its bytes directly; any other item is read from its stream,
		// which is closed afterwards.
		if (item instanceof SourceDocument)
			return ((SourceDocument) item).getContent();
		try (InputStream in = item.getDocumentStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * Sends the request, audits it and tells the listeners the outcome.
	 * 
	 * @return the answer, null after a connection error
	 */
	protected SOAPMessage send(XdsAuditParameter audit, SOAPMessage rq, SoapSecurityEndpoint endpoint, Document metadata, SourceDocumentItem[] items, String action)
			throws SoapRequestException
	{
		SOAPMessage rsp;
		try
		{
			logger.debug("XdsSourceRequest " + action + " to " + endpoint.getEndpoint());
			rsp = client.send(rq, endpoint.getEndpoint());
			// A missing answer counts as a connection error, not as an error response.
			if (rsp == null)
				throw new SoapRequestException(action + " to " + endpoint.getEndpoint() + " returned no answer");
		}
		catch (Exception e)
		{
			// Audited before the listeners or the caller learn of the failure.
			audit(audit, metadata, endpoint, action, "8");
			return connectionError(e instanceof SoapRequestException ? (SoapRequestException) e
					: new SoapRequestException(action + " to " + endpoint.getEndpoint() + " failed :" + e.getMessage(), e), metadata, items);
		}
		String text;
		String status;
		List<String[]> errors;
		try
		{
			// Listeners receive the whole envelope as text, not just the body.
			text = RimUtil.toString(rsp.getSOAPPart().getEnvelope());
			status = RimUtil.getResponseStatus(rsp.getSOAPBody());
			errors = RimUtil.getRegistryErrors(rsp.getSOAPBody());
		}
		catch (Exception e)
		{
			audit(audit, metadata, endpoint, action, "8");
			return connectionError(new SoapRequestException("unable to read the answer of " + endpoint.getEndpoint() + " :" + e.getMessage(), e), metadata, items);
		}
		boolean ok = RimUtil.isSuccess(status);
		// Only a status that RimUtil.isSuccess accepts audits as "0"; any other status audits as
		// "8".
		audit(audit, metadata, endpoint, action, ok ? "0" : "8");
		// With no listeners an error status is neither thrown nor reported; the caller only gets
		// the answer back.
		for (SoapResponseListener l : listeners)
		{
			if (ok)
				l.onSoapSuccessResponse(text);
			else
				l.onSoapErrorResponse(new Exception(action + " answered with status " + status + errorText(errors)), text);
		}
		return rsp;
	}

	private static String errorText(List<String[]> errors)
	{
		StringBuilder sb = new StringBuilder();
		// Each error adds a line " a (c): b" built from entries 0, 2 and 1 of its array; an empty
		// list adds nothing.
		for (String[] e : errors)
			sb.append("\n ").append(e[0]).append(" (").append(e[2]).append("): ").append(e[1]);
		return sb.toString();
	}

	private SOAPMessage connectionError(SoapRequestException e, Document metadata, SourceDocumentItem[] items) throws SoapRequestException
	{
		logger.warn("XdsSourceRequest " + e.getMessage());
		// Without listeners the exception is thrown; with listeners each one is told and null is
		// returned.
		if (listeners.isEmpty())
			throw e;
		for (SoapResponseListener l : listeners)
			l.onSoapConnectionError(e, metadata, items);
		return null;
	}

	private void audit(XdsAuditParameter audit, Document metadata, SoapSecurityEndpoint endpoint, String action, String outcome)
	{
		if (audit == null)
			return;
		audit.setDestinationUrl(endpoint.getEndpoint());
		Element root = metadata == null ? null : metadata.getDocumentElement();
		// The submission set uniqueId and patient id come from the metadata's external
		// identifiers; a patient id already on the audit is kept.
		if (root != null)
		{
			String ssUid = externalId(root, Identifier.SubmissionSet_uniqueId);
			if (ssUid != null)
				audit.setSubmissionSetUID(ssUid);
			if (audit.getPatientID() == null)
				audit.setPatientID(externalId(root, Identifier.SubmissionSet_patientId));
		}
		// UpdateDocumentSet, RegisterOnDemandDocumentEntry and RegisterDocumentSet each have their
		// own log; every other action is logged as Provide and Register.
		if (Identifier.Action_UpdateDocumentSet.equals(action))
			XdsAudit.logUpdateDocumentSet(audit, outcome);
		else if (Identifier.Action_RegisterOnDemandDocumentEntry.equals(action))
			XdsAudit.logRegisterOnDemandDocumentEntry(audit, outcome);
		else if (Identifier.Action_RegisterDocumentSet.equals(action))
			XdsAudit.logRegisterDocumentSetB(audit, outcome);
		else
			XdsAudit.logProvideAndRegisterDocumentSetB(audit, outcome);
	}

	private static String externalId(Element root, String scheme)
	{
		// Searches all descendants in document order and returns the value of the first identifier
		// with the matching scheme, or null.
		NodeList nl = root.getElementsByTagNameNS(Identifier.NS_RIM, "ExternalIdentifier");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (scheme.equals(e.getAttribute("identificationScheme")))
				return e.getAttribute("value");
		}
		return null;
	}

	private static String[] uniqueIds(Document metadata)
	{
		List<String> l = new ArrayList<String>();
		// Collects every DocumentEntry uniqueId in document order; metadata without any gives an
		// empty array.
		NodeList nl = metadata.getDocumentElement().getElementsByTagNameNS(Identifier.NS_RIM, "ExternalIdentifier");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (Identifier.DocumentEntry_uniqueId.equals(e.getAttribute("identificationScheme")))
				l.add(e.getAttribute("value"));
		}
		return l.toArray(new String[l.size()]);
	}

	/**
	 * Sends metadata only (the body is the SubmitObjectsRequest itself) under the given action.
	 */
	protected SOAPMessage registerMetadata(XdsAuditParameter audit, Document metadata, SoapSecurityEndpoint endpoint, String action) throws SoapRequestException
	{
		try
		{
			// The SubmitObjectsRequest itself is the body, with no wrapper and no attachments.
			SOAPMessage rq = new SoapMessageCreator().createSoap(new SoapParameter(endpoint, action), metadata);
			if (audit != null)
				audit.setDocumentUIDs(uniqueIds(metadata));
			return send(audit, rq, endpoint, metadata, null, action);
		}
		catch (javax.xml.soap.SOAPException e)
		{
			// Only SOAPException is turned into a connection error; other exceptions from building
			// the message reach the caller.
			return connectionError(new SoapRequestException(action + " to " + endpoint.getEndpoint() + " not sent :" + e.getMessage(), e), metadata, null);
		}
	}
}
