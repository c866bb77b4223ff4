/*
 * Sets up the peer so the registry answers any query with one encounter document entry. The
 * repository answers a retrieve with that encounter document and every other request with a
 * success. The test then posts a provide-and-register request carrying a vital-signs C32 to the
 * merge service. The recorded peer traffic must show this order: a registry query for the
 * encounter reference, a retrieve of the encounter document, a submission appending the C32 to it,
 * and a submission replacing it with a document that holds both sections. The peer is cleared in
 * finally because it is shared with other tests.
 */
package com.lanbelor.proxy.handler.cda;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.code;
import static com.lanbelor.proxy.server.XdsMessages.cda;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The registry proxy service RegistryCdaMerge (/EldaZo/registry/cdamerge, handler CDASubmitMerge):
 * a C32 with vital signs of the patient's encounter ENC-1 is appended to the encounter document the
 * registry has, and the encounter document is replaced by the merge of both (problems and vital
 * signs); the caller gets the repository's answer to the replacement.
 */
public class CDASubmitMergeHandlerTest
{
	/**
	 * The transaction of the request and, with Response appended, of the repository's answer.
	 */
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	/**
	 * Entry ids of the encounter document in the registry and of the submitted C32.
	 */
	private static final String ENCOUNTER = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000401";
	private static final String C32 = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000411";

	/** a document entry of the encounter ENC-1 with a CCD format code */
	static String entry(String id, String uniqueId, String classCode)
	{
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='languageCode'><rim:ValueList><rim:Value>de-AT</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>2.999.1.4</rim:Value></rim:ValueList></rim:Slot>"
				+ code(id, "41a5887f-8865-4c09-adf7-e362475b143a", classCode, "2.16.840.1.113883.6.1")
				+ code(id, "a09d5840-386c-46f2-b5ad-9c3699a4309d", "urn:ihe:pcc:xphr:2007", "1.3.6.1.4.1.19376.1.2.3")
				+ code(id, "2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", "ENC-1", "2.999.1.11")
				+ "<rim:ExternalIdentifier id='" + id + "-p' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + id + "' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='" + id + "-u' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + id + "' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject>";
	}

	@Test
	public void c32AppendedAndMergedIntoEncounterDocument() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Encounter document with unique id 2.999.1.7.40 and a problems section; the registry
		// entry and the retrieve answer carry the same unique id.
		String encounter = cda("2.999.1.7.40", "11450-4", "Probleme", "Hypertonie");
		p.peer().answer("/registry", SOAP12, queryAnswer(entry(ENCOUNTER, "2.999.1.7.40", "60591-5")));
		// One handler serves all repository calls and tells them apart by the request body: only a
		// retrieve contains RetrieveDocumentSetRequest, and both submissions get a
		// provide-and-register success.
		p.peer().answer("/repository", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = (rq.contains("RetrieveDocumentSetRequest") ? "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
					+ "<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
					+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse><xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId>"
					+ "<xds:DocumentUniqueId>2.999.1.7.40</xds:DocumentUniqueId><xds:mimeType>text/xml</xds:mimeType><xds:Document>"
					+ Base64.getEncoder().encodeToString(encounter.getBytes(StandardCharsets.UTF_8)) + "</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse></env:Body></env:Envelope>"
					: registryAnswer(PNR + "Response")).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			// A positive length makes the peer send a Content-Length of exactly b's size.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// The submission set holds the C32 as a member through a HasMember association with status
		// Original.
		String ss = "urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000411";
		String pnr = "<xds:ProvideAndRegisterDocumentSetRequest xmlns:xds='urn:ihe:iti:xds-b:2007'>"
				+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ entry(C32, "2.999.1.7.41", "11490-0") + "<rim:RegistryPackage id='" + ss + "'>"
				+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240115103500</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:ExternalIdentifier id='" + ss + "-u' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' registryObject='" + ss + "' value='2.999.1.7.42'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-s' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' registryObject='" + ss + "' value='2.999.7'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-p' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='" + ss + "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
				+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + ss + "' id='" + ss + "-c'/>"
				+ "<rim:Association id='" + ss + "-a' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='" + ss + "' targetObject='" + C32 + "'>"
				+ "<rim:Slot name='SubmissionSetStatus'><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest><xds:Document id='" + C32 + "'>"
				+ Base64.getEncoder().encodeToString(cda("2.999.1.7.41", "8716-3", "Vitalparameter", "Puls 72/min").getBytes(StandardCharsets.UTF_8))
				+ "</xds:Document></xds:ProvideAndRegisterDocumentSetRequest>";
		try
		{
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/cdamerge", contentType(PNR), request(PNR, null, pnr));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			// The proxy looked up the encounter's documents by the reference code taken from the
			// C32 entry.
			assertTrue(p.peer().received("/registry").get(0).text(), p.peer().received("/registry").get(0).text().contains("('ENC-1^^2.999.1.11')"));
			List<ProxyTestServer.Received> rep = p.peer().received("/repository");
			// Exactly three calls: the retrieve, the append and the replacement.
			assertEquals(3, rep.size());
			assertTrue(rep.get(0).text(), rep.get(0).text().contains("RetrieveDocumentSetRequest"));
			// The append links the C32 to the encounter entry ENCOUNTER.
			assertTrue(rep.get(1).text(), rep.get(1).text().contains("AssociationType:APND") && rep.get(1).text().contains(ENCOUNTER));
			String replace = rep.get(2).text();
			assertTrue(replace, replace.contains("AssociationType:RPLC") && replace.contains(ENCOUNTER));
			// the merged document (an MTOM part) holds both sections
			assertTrue(replace, replace.contains("Hypertonie") && replace.contains("Puls 72/min"));
		} finally
		{
			// Runs even when an assertion fails, so the next test starts with a cleared peer.
			p.peer().clear();
		}
	}
}
