/*
 * Acts as the XDS consumer: stored queries are built by XdsDocumentEntryQuery, sent through a
 * fresh XdsConsumerRequest to the configured SOAP endpoint, and either returned raw or parsed by
 * ResultParser into a PatientContent. Retrieve Document Set maps a repository unique id to a URL,
 * builds the RetrieveDocumentSetRequest by hand and reads the content from an MTOM attachment or
 * inline base64. The timeouts, log stream, endpoint and mapper set through the setters are read
 * again on every call. The SOAP endpoint must be set before any query, and before a retrieve if
 * its security tokens are to be used.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.XdsSoapClient;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapper;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapperClient;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.exception.QueryFailedException;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.io.XdsConsumerRequest;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.util.RimUtil;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XDS document consumer: stored queries (ITI-18) sent to the SOAP endpoint of a registry or
 * initiating gateway, parsed into items or returned as they came, and Retrieve Document Set
 * (ITI-43) from the repository that the repository URL mapper names (by default the one of
 * RepositoryUrlMapperClient), with the security tokens of the SOAP endpoint.
 */
public class XdsStoredQuery
{
	private static final Logger logger = Logger.getLogger(XdsStoredQuery.class);

	/**
	 * Final and may be null; it is handed to every request and client, and its name labels the
	 * retrieve client.
	 */
	private final XdsConsumer consumer;
	private SoapSecurityEndpoint soapEndpoint;
	/**
	 * Null means each retrieve asks RepositoryUrlMapperClient for its mapper at call time.
	 */
	private RepositoryUrlMapper repositoryUrlMapper;
	/**
	 * A negative value means the request or client keeps its own default, since timeouts are only
	 * set when they are >= 0.
	 */
	private int connectionTimeout = -1;
	private int readTimeout = -1;
	/**
	 * Handed to every request and client as it stands, null included.
	 */
	private OutputStream logOutputStream;

	public XdsStoredQuery()
	{
		this(null);
	}

	/**
	 * @param consumer the configured consumer (key stores for https), may be null
	 */
	public XdsStoredQuery(XdsConsumer consumer)
	{
		this.consumer = consumer;
	}

	public SoapSecurityEndpoint getSoapEndpoint()
	{
		return soapEndpoint;
	}

	/**
	 * @param soapEndpoint where the queries go, with the security tokens of all requests
	 */
	public void setSoapEndpoint(SoapSecurityEndpoint soapEndpoint)
	{
		this.soapEndpoint = soapEndpoint;
	}

	public void setRepositoryUrlMapper(RepositoryUrlMapper repositoryUrlMapper)
	{
		this.repositoryUrlMapper = repositoryUrlMapper;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setLogOutputStream(OutputStream logOutputStream)
	{
		this.logOutputStream = logOutputStream;
	}

	/**
	 * The audit participant object of a stored query: the query id, the request (base64) and, for
	 * XCA, the home community.
	 */
	public static ParticipantObject createParticipatObject(String queryID, Document query, String homeCommunityID)
	{
		// The query is serialized, encoded as UTF-8 and then base64, so any query Document gives
		// plain ASCII; a null query gives a null value.
		String q = query == null ? null : Base64.getEncoder().encodeToString(RimUtil.toString(query).getBytes(StandardCharsets.UTF_8));
		// A home community id selects the XCA detail type and value; without one, the detail
		// records the query encoding instead.
		if (homeCommunityID != null)
			return new ParticipantObject(queryID, null, q, "urn:ihe:iti:xca:2010:homeCommunityId", homeCommunityID.getBytes(StandardCharsets.UTF_8));
		return new ParticipantObject(queryID, null, q, "QueryEncoding", "UTF-8".getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- queries

	/**
	 * FindDocuments (see XdsDocumentEntryQuery.findDocuments), parsed.
	 * 
	 * @return the document entries found, linked
	 */
	public List<DocumentItem> getDocumentsForPatient(XdsAuditParameter audit, String patientID, CodeQueryParameter classCodes,
			CodeQueryParameter practiceSettingCodes, String creationTimeFrom, String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo,
			CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes, String[] authorPersons,
			CodeQueryParameter formatCodes, String[] status) throws MissingQueryArgumentException, QueryCreationException, SoapRequestException,
			QueryFailedException, ResultParserException
	{
		// Same as the overload below with the type codes passed as null.
		return getDocumentsForPatient(audit, patientID, classCodes, null, practiceSettingCodes, creationTimeFrom, creationTimeTo, serviceStartTimeFrom,
				serviceStartTimeTo, healthcareFacilityTypeCodes, eventCodes, confidentialityCodes, authorPersons, formatCodes, status);
	}

	/**
	 * FindDocuments with type codes, parsed.
	 * 
	 * @return the document entries found, linked
	 */
	public List<DocumentItem> getDocumentsForPatient(XdsAuditParameter audit, String patientID, CodeQueryParameter classCodes, CodeQueryParameter typeCodes,
			CodeQueryParameter practiceSettingCodes, String creationTimeFrom, String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo,
			CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes, String[] authorPersons,
			CodeQueryParameter formatCodes, String[] status) throws MissingQueryArgumentException, QueryCreationException, SoapRequestException,
			QueryFailedException, ResultParserException
	{
		// Passes null for the optional findDocuments parameters that this method does not take.
		Document q = XdsDocumentEntryQuery.getInstance().findDocuments(patientID, classCodes, typeCodes, practiceSettingCodes, creationTimeFrom, creationTimeTo,
				serviceStartTimeFrom, serviceStartTimeTo, null, null, healthcareFacilityTypeCodes, eventCodes, confidentialityCodes, authorPersons, formatCodes,
				status, null, null);
		// Only the document entries of the parsed answer are returned; registry errors are logged
		// by parse, not thrown.
		return parse(query(audit, q)).getDocuments();
	}

	/**
	 * FindDocuments (see XdsDocumentEntryQuery.findDocuments with document entry type), unparsed.
	 */
	public SOAPMessage getDocumentsForPatientUnparsed(XdsAuditParameter audit, String patientID, CodeQueryParameter classCodes,
			CodeQueryParameter practiceSettingCodes, String creationTimeFrom, String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo,
			CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes, String[] authorPersons,
			CodeQueryParameter formatCodes, String[] status, String serviceStopTimeFrom, String serviceStopTimeTo, String[] documentEntryType)
			throws MissingQueryArgumentException, QueryCreationException, SoapRequestException
	{
		// The answer is not parsed, so only request-side exceptions can escape and the caller has
		// to read the status itself.
		return query(audit, XdsDocumentEntryQuery.getInstance().findDocuments(patientID, classCodes, practiceSettingCodes, creationTimeFrom, creationTimeTo,
				serviceStartTimeFrom, serviceStartTimeTo, healthcareFacilityTypeCodes, eventCodes, confidentialityCodes, authorPersons, formatCodes, status,
				serviceStopTimeFrom, serviceStopTimeTo, documentEntryType));
	}

	/**
	 * GetDocuments by entryUUIDs and/or uniqueIds, unparsed.
	 */
	public SOAPMessage getDocumentsUnparsed(XdsAuditParameter audit, String[] uuids, String[] uniqueIDs, String homeCommunityID)
			throws MissingQueryArgumentException, QueryCreationException, SoapRequestException
	{
		return query(audit, XdsDocumentEntryQuery.getInstance().getDocuments(uuids, uniqueIDs, homeCommunityID));
	}

	/**
	 * GetAll for the patient, parsed and linked.
	 * 
	 * @param includeOnDemand true: stable and on-demand document entries; false: stable entries
	 *            only
	 */
	public PatientContent getAllForPatient(XdsAuditParameter audit, String patientID, String[] documentStatus, String[] submissionSetStatus,
			String[] folderStatus, CodeQueryParameter formatCodes, CodeQueryParameter confidentialityCodes, boolean includeOnDemand)
			throws MissingQueryArgumentException, QueryCreationException, SoapRequestException, QueryFailedException, ResultParserException
	{
		// includeOnDemand picks the document entry type: DocumentTypeAll when true,
		// DocumentTypeStable when false.
		Document q = XdsDocumentEntryQuery.getInstance().getAll(patientID, documentStatus, submissionSetStatus, folderStatus, null, formatCodes,
				confidentialityCodes, null, includeOnDemand ? Identifier.DocumentTypeAll : Identifier.DocumentTypeStable);
		// The whole PatientContent is returned, so callers can read its status and registry
		// errors.
		return parse(query(audit, q));
	}

	/**
	 * Throws when no endpoint is set. A new request is built on every call, so setter changes take
	 * effect on the next query.
	 */
	private SOAPMessage query(XdsAuditParameter audit, Document query) throws SoapRequestException
	{
		if (soapEndpoint == null)
			throw new SoapRequestException("XdsStoredQuery has no SOAP endpoint");
		XdsConsumerRequest rq = new XdsConsumerRequest(consumer);
		if (connectionTimeout >= 0)
			rq.setConnectionTimeout(connectionTimeout);
		if (readTimeout >= 0)
			rq.setReadTimeout(readTimeout);
		rq.setLogOutputStream(logOutputStream);
		return rq.storedQuery(audit, query, soapEndpoint);
	}

	private PatientContent parse(SOAPMessage rsp) throws QueryFailedException, ResultParserException
	{
		// A null answer becomes a ResultParserException naming the endpoint; query has already
		// ensured the endpoint is non-null.
		if (rsp == null)
			throw new ResultParserException("stored query to " + soapEndpoint.getEndpoint() + " returned no answer");
		try
		{
			PatientContent pc = new ResultParser().parseAll(null, rsp.getSOAPBody(), true);
			// Registry errors only produce a warning; the content is returned anyway.
			if (!pc.getRegistryErrors().isEmpty())
				logger.warn("XdsStoredQuery answer from " + soapEndpoint.getEndpoint() + " has status " + pc.getStatus() + " and " + pc.getRegistryErrors().size() + " errors");
			return pc;
		}
		catch (SOAPException e)
		{
			throw new ResultParserException("unable to read the answer :" + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- retrieve

	/**
	 * Retrieve Document Set (ITI-43) for one document, from the repository its repository unique
	 * id maps to (the https URL when the SOAP endpoint is https and the mapper names one).
	 * 
	 * @param doc names the document by uniqueId, repositoryUniqueId and home community
	 */
	public DocumentResponse retrieveDocument(XdsAuditParameter audit, DocumentItem doc) throws RepositoryUniqueIdMappingAccessException,
			RepositoryUniqueIdMappingException, SoapRequestException, QueryFailedException, ResultParserException
	{
		// A mapper set through the setter wins over the shared client's mapper.
		RepositoryUrlMapper mapper = repositoryUrlMapper != null ? repositoryUrlMapper : RepositoryUrlMapperClient.getInstance().getRepositoryUrlMapper();
		String[] urls = mapper.getRepositoryURLForRepositoryUniqueID(doc.getRepositoryUniqueID());
		// chooseUrl may return null, for a null array or when both slots are null; that case
		// throws before any audit happens.
		String url = chooseUrl(urls);
		if (url == null)
			throw new RepositoryUniqueIdMappingException("no URL for repository " + doc.getRepositoryUniqueID());
		// Without a query endpoint the retrieve goes out unsecured; otherwise the protocol and
		// security tokens of the query endpoint are reused against the repository URL.
		SoapEndpoint ep = soapEndpoint == null ? new XdsB12Endpoint(url, null)
				: new SoapSecurityEndpoint(url, soapEndpoint.getProtocol(), soapEndpoint.getSecurityTokens());
		// Stays "8" unless readDocumentResponse returns, so every exception path, including a null
		// answer, is audited with "8".
		String outcome = "8";
		try
		{
			Document body = RimUtil.newDocument();
			Element root = body.createElementNS(Identifier.NS_XDSB, "xdsb:RetrieveDocumentSetRequest");
			// Declares the xdsb prefix on the root in the DOM itself, so the serialized request
			// carries the binding.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdsb", Identifier.NS_XDSB);
			body.appendChild(root);
			Element dr = body.createElementNS(Identifier.NS_XDSB, "xdsb:DocumentRequest");
			root.appendChild(dr);
			// HomeCommunityId is added only when non-empty and comes first, ahead of
			// RepositoryUniqueId and DocumentUniqueId.
			if (doc.getHomeCommunityID() != null && doc.getHomeCommunityID().length() > 0)
				append(dr, "HomeCommunityId", doc.getHomeCommunityID());
			append(dr, "RepositoryUniqueId", doc.getRepositoryUniqueID());
			append(dr, "DocumentUniqueId", doc.getUniqueID());

			SOAPMessage rq = new SoapMessageCreator().createSoap(new SoapParameter(ep, Identifier.Action_RetrieveDocumentSet), body);
			// A new client per retrieve, named after the consumer or "XdsConsumer" when there is
			// none.
			XdsSoapClient client = new XdsSoapClient(consumer == null ? "XdsConsumer" : consumer.getName(), consumer);
			if (connectionTimeout >= 0)
				client.setConnectionTimeout(connectionTimeout);
			if (readTimeout >= 0)
				client.setReadTimeout(readTimeout);
			client.setLogOutputStream(logOutputStream);
			logger.debug("XdsStoredQuery.retrieveDocument " + doc.getUniqueID() + " from " + url);
			SOAPMessage rsp = client.send(rq, url);
			// Thrown inside the try but not caught by the handlers below, so it reaches the caller
			// unwrapped after the finally block has audited.
			if (rsp == null)
				throw new ResultParserException("retrieve from " + url + " returned no answer");
			DocumentResponse r = readDocumentResponse(rsp);
			outcome = "0";
			return r;
		}
		catch (ParserConfigurationException e)
		{
			throw new SoapRequestException("unable to create the retrieve request :" + e.getMessage(), e);
		}
		catch (SoapFaultException e)
		{
			throw new SoapRequestException("retrieve from " + url + " answered with SOAP fault :" + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new SoapRequestException("retrieve from " + url + " failed :" + e.getMessage(), e);
		}
		catch (SOAPException e)
		{
			throw new SoapRequestException("retrieve from " + url + " failed :" + e.getMessage(), e);
		}
		finally
		{
			// Runs on success and on failure; url is never null here because an unmapped
			// repository throws before the try.
			if (audit != null)
			{
				audit.setDestinationUrl(url);
				audit.setDocumentUIDs(new String[] { doc.getUniqueID() });
				// Keeps a patient id already set by the caller and only falls back to the
				// document's own.
				if (audit.getPatientID() == null)
					audit.setPatientID(doc.getPatientID());
				XdsAudit.logRetrieveDocumentSet(audit, outcome);
			}
		}
	}

	/**
	 * Slot 0 holds the plain URL and slot 1 the secure one. For {P, S}, an https query endpoint
	 * gives S and any other endpoint gives P; {null, S} gives S, and {} gives null.
	 */
	private String chooseUrl(String[] urls)
	{
		if (urls == null)
			return null;
		String plain = urls.length > 0 ? urls[0] : null;
		String secure = urls.length > 1 ? urls[1] : null;
		boolean https = soapEndpoint != null && soapEndpoint.getEndpoint() != null && soapEndpoint.getEndpoint().startsWith("https");
		if (https && secure != null)
			return secure;
		return plain != null ? plain : secure;
	}

	/**
	 * Creates the child in the xdsb namespace with the given text; a null value leaves the element
	 * empty.
	 */
	private static void append(Element parent, String name, String value)
	{
		Element e = parent.getOwnerDocument().createElementNS(Identifier.NS_XDSB, "xdsb:" + name);
		e.setTextContent(value);
		parent.appendChild(e);
	}

	/**
	 * @return the first DocumentResponse of a RetrieveDocumentSetResponse, its content taken from
	 *         the MTOM attachment or the inline base64 text
	 */
	static DocumentResponse readDocumentResponse(SOAPMessage rsp) throws SOAPException, QueryFailedException, ResultParserException, IOException
	{
		// The status is read first so that an answer without a DocumentResponse can report it
		// along with the registry errors.
		Element body = rsp.getSOAPBody();
		String status = RimUtil.getResponseStatus(body);
		// Only the first DocumentResponse is used; any further ones are ignored.
		Element dr = RimUtil.findElement(body, Identifier.NS_XDSB, "DocumentResponse");
		if (dr == null)
			throw new QueryFailedException("retrieve returned no document, status " + status, RimUtil.getRegistryErrors(body));
		Element docElem = RimUtil.getChild(dr, Identifier.NS_XDSB, "Document");
		if (docElem == null)
			throw new ResultParserException("DocumentResponse without Document");
		byte[] content;
		// An xop:Include child means the content is an MTOM attachment; otherwise the element text
		// is decoded with the MIME decoder, which accepts line breaks in the base64.
		Element include = RimUtil.getChild(docElem, Identifier.NS_XOP, "Include");
		if (include != null)
			content = readAttachment(rsp, include.getAttribute("href"));
		else
			content = Base64.getMimeDecoder().decode(docElem.getTextContent().trim());
		return new DocumentResponse(text(dr, "DocumentUniqueId"), text(dr, "RepositoryUniqueId"), text(dr, "HomeCommunityId"), text(dr, "mimeType"), content);
	}

	/**
	 * Returns the trimmed text of the named xdsb child, or null when that child is missing.
	 */
	private static String text(Element parent, String name)
	{
		Element e = RimUtil.getChild(parent, Identifier.NS_XDSB, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static byte[] readAttachment(SOAPMessage msg, String href) throws SOAPException, IOException, ResultParserException
	{
		// A "cid:" href is URL-encoded as the cid URI scheme requires, so it is decoded before it
		// is compared; any other href is used as it is.
		String cid = href.startsWith("cid:") ? URLDecoder.decode(href.substring(4), "UTF-8") : href;
		Iterator<?> it = msg.getAttachments();
		while (it.hasNext())
		{
			AttachmentPart ap = (AttachmentPart) it.next();
			String id = ap.getContentId();
			if (id != null)
			{
				id = id.trim();
				// Content-ID headers are usually written in angle brackets, which are stripped so
				// the id compares equal to the decoded href.
				if (id.startsWith("<") && id.endsWith(">"))
					id = id.substring(1, id.length() - 1);
			}
			// An attachment matches on its Content-ID or, failing that, on a Content-Location
			// equal to the raw href; the first match wins.
			if (cid.equals(id) || href.equals(ap.getContentLocation()))
			{
				// The raw stream is read fully into memory in 8192-byte chunks and closed by
				// try-with-resources.
				try (InputStream in = ap.getRawContent())
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					return out.toByteArray();
				}
			}
		}
		// Reached only when no attachment matches.
		throw new ResultParserException("no attachment " + href + " in the retrieve answer");
	}
}
