/*
 * Builds, as plain strings, the SOAP 1.2 requests, peer answers, ebXML query and registry
 * fragments, MTOM retrieve answers and CDA documents that the XDS and RFD tests post to the proxy
 * or register as answers of the test peer. The builders nest: request and answer wrap a body;
 * findDocuments, retrieve and the registry object builders fill those bodies; queryAnswer,
 * registryAnswer and retrieveAnswerMtom return complete peer replies. Apart from patient IDs,
 * which pass through xml, values are inserted unescaped, so callers pass text that is already
 * valid XML. rewrite edits a code map in the test server's configuration folder through that
 * server.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ebXML / SOAP 1.2 messages for the tests of the proxy's XDS services (registry, repository, XCA,
 * XCF, on-demand documents, RFD), and a way to point shipped code maps at the test's peers.
 */
public final class XdsMessages
{
	/**
	 * Base SOAP 1.2 media type. contentType appends the action parameter to it, and tests also
	 * register it as the content type of the peer's plain answers.
	 */
	public static final String SOAP12 = "application/soap+xml; charset=UTF-8";
	/**
	 * Patient ID in HL7 CX form with raw ampersands. It must pass through xml before it goes into
	 * XML; findDocuments and documentEntry already do this.
	 */
	public static final String PID = "4711^^^&2.999.1.1&ISO";
	public static final String BOUNDARY = "MIMEBoundary_xds_test";
	/**
	 * Content type for a retrieveAnswerMtom body. Its boundary is BOUNDARY, and its start value
	 * equals the Content-ID of that body's SOAP part, so a MIME reader can locate the root part.
	 */
	public static final String MTOM = "multipart/related; boundary=" + BOUNDARY + "; type=\"application/xop+xml\"; start=\"<root@xds.test>\"; start-info=\"application/soap+xml\"";

	private XdsMessages()
	{
	}

	/**
	 * Example: for action urn:ihe:iti:2007:SubmitForm this gives application/soap+xml;
	 * charset=UTF-8; action="urn:ihe:iti:2007:SubmitForm". SOAP 1.2 carries the action in the
	 * media type this way.
	 */
	public static String contentType(String action)
	{
		return SOAP12 + "; action=\"" + action + "\"";
	}

	public static String xml(String s)
	{
		return s.replace("&", "&amp;");
	}

	/** a SOAP 1.2 request with WS-Addressing (ReplyTo null: anonymous) */
	public static String request(String action, String replyTo, String body)
	{
		// The MessageID is a constant, so every request built here carries the same one. A null
		// replyTo gives the WS-Addressing anonymous address, which asks for the reply on the same
		// connection.
		return "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<soap:Header><wsa:Action soap:mustUnderstand='1'>" + action + "</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:6a0f3c1e-2b4d-4e5f-8a9b-0c1d2e3f4a5b</wsa:MessageID>"
				+ "<wsa:ReplyTo><wsa:Address>" + (replyTo == null ? "http://www.w3.org/2005/08/addressing/anonymous" : replyTo) + "</wsa:Address></wsa:ReplyTo>"
				+ "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** an answer of a peer (registry, repository, gateway) */
	public static String answer(String action, String body)
	{
		// Unlike request, there is no MessageID, no ReplyTo and no mustUnderstand. The action and
		// body are inserted verbatim.
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<env:Header><wsa:Action>" + action + "</wsa:Action></env:Header><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	/** FindDocuments (or, with another query ID, e.g. the XCF one) for the patient */
	public static String findDocuments(String queryId, String home, String returnType, String pid, String classCode)
	{
		// The patient ID is escaped and wrapped in single quotes, as stored-query slot values
		// require. The class code is wrapped as a one-element list ('...'). A null home drops the
		// home attribute and a null classCode drops the whole class code slot. returnType is
		// inserted as given.
		return "<query:AdhocQueryRequest xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
				+ "<query:ResponseOption returnComposedObjects='true' returnType='" + returnType + "'/>"
				+ "<rim:AdhocQuery id='" + queryId + "'" + (home == null ? "" : " home='" + home + "'") + ">"
				+ "<rim:Slot name='$XDSDocumentEntryPatientId'><rim:ValueList><rim:Value>'" + xml(pid) + "'</rim:Value></rim:ValueList></rim:Slot>"
				+ (classCode == null ? "" : "<rim:Slot name='$XDSDocumentEntryClassCode'><rim:ValueList><rim:Value>('" + classCode + "')</rim:Value></rim:ValueList></rim:Slot>")
				+ "</rim:AdhocQuery></query:AdhocQueryRequest>";
	}

	/** a coded classification (scheme: the UUID of the classification scheme, without urn:uuid:) of the object id */
	public static String code(String id, String scheme, String code, String codingScheme)
	{
		// The classification's own id is the object id, a dash and the first four characters of
		// scheme; for example, id X and scheme abcd1234 give X-abcd. So scheme needs at least four
		// characters, and two codes on one object need schemes that differ in those characters to
		// get distinct ids.
		return "<rim:Classification classificationScheme='urn:uuid:" + scheme + "' classifiedObject='" + id + "' id='" + id + "-" + scheme.substring(0, 4) + "' nodeRepresentation='"
				+ code + "'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>" + codingScheme + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Name><rim:LocalizedString value='" + code + "'/></rim:Name></rim:Classification>";
	}

	/** a document entry; n makes its IDs (urn:uuid:...-&lt;n, 11 digits&gt;&lt;1..4&gt;) */
	public static String documentEntry(int n, String pid, String uniqueId, String home, String objectType)
	{
		// %011d zero-pads n to eleven digits, so n = 7 gives a base ending in -00000000007 and the
		// entry id ending in -000000000071. The classification and the two external identifiers
		// take suffixes 2 to 4, so entries with different non-negative n never share an id.
		String base = String.format("urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-%011d", n);
		String id = base + "1";
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='" + objectType + "' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'"
				+ (home == null ? "" : " home='" + home + "'") + ">"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>2.999.1.4</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Classification classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a' classifiedObject='" + id + "' id='" + base + "2"
				+ "' nodeRepresentation='11490-0'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
				+ "<rim:ExternalIdentifier id='" + base + "3" + "' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + id
				+ "' value='" + xml(pid) + "'/>"
				+ "<rim:ExternalIdentifier id='" + base + "4" + "' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + id
				+ "' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject>";
	}

	public static String stableEntry(int n, String pid, String uniqueId, String home)
	{
		// Calls documentEntry with a fixed objectType UUID, so the result differs from
		// documentEntry only in its object type.
		return documentEntry(n, pid, uniqueId, home, "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1");
	}

	public static String queryAnswer(String objects)
	{
		// Wraps the given registry objects, for example concatenated documentEntry results, in a
		// successful AdhocQueryResponse inside a peer answer carrying the stored-query response
		// action.
		return answer("urn:ihe:iti:2007:RegistryStoredQueryResponse",
				"<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>" + objects
						+ "</rim:RegistryObjectList></query:AdhocQueryResponse>");
	}

	public static String registryAnswer(String action)
	{
		// A successful RegistryResponse with no content, usable as the peer's reply to any
		// registry action, for example PNR + "Response" for provide-and-register.
		return answer(action, "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>");
	}

	public static String retrieve(String home, String uniqueId)
	{
		// A null home omits HomeCommunityId. The repository ID is fixed to the one documentEntry
		// writes.
		return "<xds:RetrieveDocumentSetRequest xmlns:xds='urn:ihe:iti:xds-b:2007'><xds:DocumentRequest>"
				+ (home == null ? "" : "<xds:HomeCommunityId>" + home + "</xds:HomeCommunityId>")
				+ "<xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId><xds:DocumentUniqueId>" + uniqueId + "</xds:DocumentUniqueId>"
				+ "</xds:DocumentRequest></xds:RetrieveDocumentSetRequest>";
	}

	/** a repository's retrieve answer as MTOM (the document in its own MIME part) */
	public static String retrieveAnswerMtom(String uniqueId, String document)
	{
		String soap = answer("urn:ihe:iti:2007:RetrieveDocumentSetResponse",
				"<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse>"
						+ "<xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId><xds:DocumentUniqueId>" + uniqueId + "</xds:DocumentUniqueId>"
						+ "<xds:mimeType>text/xml</xds:mimeType><xds:Document><xop:Include xmlns:xop='http://www.w3.org/2004/08/xop/include' href='cid:doc@xds.test'/>"
						+ "</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse>");
		// Parts are delimited by CRLF and --BOUNDARY, and the final delimiter ends in -- to close
		// the multipart. Post this text with the MTOM content type so its boundary and start
		// match. The document travels unencoded as text/xml.
		return "--" + BOUNDARY + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\nContent-ID: <root@xds.test>\r\n\r\n" + soap + "\r\n"
				+ "--" + BOUNDARY + "\r\nContent-Type: text/xml\r\nContent-ID: <doc@xds.test>\r\n\r\n" + document + "\r\n--" + BOUNDARY + "--\r\n";
	}

	/** a CDA discharge letter of patient 4711 (source ID L-17) with one section */
	public static String cda(String uniqueId, String sectionCode, String sectionTitle, String text)
	{
		return """
				<ClinicalDocument xmlns="urn:hl7-org:v3">
				  <typeId root="2.16.840.1.113883.1.3" extension="POCD_HD000040"/>
				  <id root="%s"/>
				  <code code="11490-0" codeSystem="2.16.840.1.113883.6.1" displayName="Discharge summary"/>
				  <title>Entlassungsbrief</title>
				  <effectiveTime value="20240115103000+0100"/>
				  <confidentialityCode code="N" codeSystem="2.16.840.1.113883.5.25"/>
				  <languageCode code="de-AT"/>
				  <recordTarget><patientRole>
				    <id root="2.999.1.1" extension="4711"/>
				    <id root="2.999.9.9" extension="L-17"/>
				    <patient><name><given>Max</given><family>Muster</family></name>
				      <administrativeGenderCode code="M" codeSystem="2.16.840.1.113883.5.1"/><birthTime value="19700101"/></patient>
				  </patientRole></recordTarget>
				  <author><time value="20240115103000+0100"/><assignedAuthor><id root="2.999.7.1" extension="DR1"/>
				    <assignedPerson><name><given>Eva</given><family>Arzt</family></name></assignedPerson>
				    <representedOrganization><id root="2.999.7"/><name>Klinikum Test</name></representedOrganization></assignedAuthor></author>
				  <custodian><assignedCustodian><representedCustodianOrganization><id root="2.999.7"/><name>Klinikum Test</name>
				  </representedCustodianOrganization></assignedCustodian></custodian>
				  <component><structuredBody><component><section>
				    <code code="%s" codeSystem="2.16.840.1.113883.6.1"/>
				    <title>%s</title><text><paragraph>%s</paragraph></text>
				  </section></component></structuredBody></component>
				</ClinicalDocument>
				""".formatted(uniqueId, sectionCode, sectionTitle, text);
	}

	/**
	 * Replaces text in a shipped code map of the proxy's (temp) configuration folder, e.g. the
	 * loopback address of a peer by the test's peer; then reload the proxy.
	 */
	public static void rewrite(ProxyTestServer p, String mapper, String file, String from, String to) throws Exception
	{
		// The path is relative to the server's configuration folder; for example, mapper
		// FormManager and file x give codemaps/FormManager/x. A missing file makes readAllBytes
		// throw.
		File f = new File(p.configDir(), "codemaps/" + mapper + "/" + file);
		// String.replace swaps every literal occurrence of from and does not use a regex. If from
		// is absent, the text is unchanged but is still written back through writeCodeMap.
		p.writeCodeMap(mapper, file, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(from, to));
	}
}
