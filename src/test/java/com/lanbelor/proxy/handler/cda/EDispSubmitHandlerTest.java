/*
 * Checks that posting a dispensation submission to the edisp registry service makes the proxy
 * query the registry for the patient's prescription, retrieve it from the repository, append the
 * dispensation to it and submit a replacing storno. The test first rewrites the global AT_CFG code
 * map so that address points at the running test server, then reloads. It scripts the peer's
 * /registry and /repository endpoints to answer by request kind, posts one ProvideAndRegister
 * request and checks the order and content of what the peer received. The finally block restores
 * the shipped code map and clears the peer log, so the test leaves the shared configuration as it
 * found it.
 */
package com.lanbelor.proxy.handler.cda;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.code;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The registry proxy service RegistryEDisp (/EldaZo/registry/edisp, handler EDispSubmit): an
 * eDispensation of the only item of the patient's ePrescription is sent to the repository appended
 * to it, and the ePrescription is cancelled (storno) at the home country's registry (global AT_CFG,
 * here the test proxy's own registry service, which forwards to the peer).
 */
public class EDispSubmitHandlerTest
{
	/**
	 * The SOAP action of the submission; the peer's success answers use it with the suffix
	 * Response.
	 */
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	/**
	 * EP is the prescription's entry id (returned by the registry query) and ED the dispensation's
	 * entry id (sent in the submission); the later assertions look for EP in the storno and the
	 * append.
	 */
	private static final String EP = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000501";
	private static final String ED = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000511";
	/**
	 * The single medication item, shared by both documents: the prescription holds it directly and
	 * the dispensation refers to it through an REFR entryRelationship carrying the same id root
	 * and extension, which is how the dispensation names the item it dispenses.
	 */
	private static final String ITEM = "<substanceAdministration classCode='SBADM' moodCode='INT'><id root='2.999.1.12' extension='ITEM-1'/></substanceAdministration>";

	/**
	 * Builds one document entry for the given entry id, uniqueId, class code and format code,
	 * always for the same patient PID and repository 2.999.1.4. The patient and uniqueId
	 * identifiers get ids formed by appending -p and -u to the entry id, so two entries in one
	 * message never clash. It serves both as the registry's query answer (EP) and as the submitted
	 * entry (ED).
	 */
	static String entry(String id, String uniqueId, String classCode, String formatCode)
	{
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='languageCode'><rim:ValueList><rim:Value>de-AT</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>2.999.1.4</rim:Value></rim:ValueList></rim:Slot>"
				+ code(id, "41a5887f-8865-4c09-adf7-e362475b143a", classCode, "2.16.840.1.113883.6.1")
				+ code(id, "a09d5840-386c-46f2-b5ad-9c3699a4309d", formatCode, "epSOS formatCodes")
				+ "<rim:ExternalIdentifier id='" + id + "-p' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + id + "' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='" + id + "-u' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + id + "' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject>";
	}

	/**
	 * Wraps one entry into a minimal ClinicalDocument with only a document code and one section;
	 * for example cda("57833-6", ITEM) yields the one-item prescription the repository returns.
	 */
	static String cda(String code, String entry)
	{
		return "<ClinicalDocument xmlns='urn:hl7-org:v3'><code code='" + code + "' codeSystem='2.16.840.1.113883.6.1'/><component><structuredBody><component><section><entry>" + entry
				+ "</entry></section></component></structuredBody></component></ClinicalDocument>";
	}

	@Test
	public void dispensationAppendedAndPrescriptionCancelled() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		File at = new File(p.configDir(), "codemaps/global/AT_CFG.xml");
		String shipped = new String(Files.readAllBytes(at.toPath()), StandardCharsets.UTF_8);
		// Every occurrence of the shipped address is swapped for the test server's base URL; if
		// the shipped file did not contain it, the storno would still go to the shipped address.
		p.writeCodeMap("global", "AT_CFG.xml", shipped.replace("http://127.0.0.1:8081", p.baseUrl()));
		// The rewritten code map only takes effect after the reload.
		p.reload();
		String prescription = cda("57833-6", ITEM);
		// One handler serves both registry calls, so it tells them apart by the body: a query gets
		// the prescription entry, and anything else gets a plain success.
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The entry's uniqueId 2.999.1.7.50 must match the DocumentUniqueId the repository
			// returns below, or the retrieve would not find the prescription.
			byte[] b = (rq.contains("AdhocQueryRequest") ? queryAnswer(entry(EP, "2.999.1.7.50", "57833-6", "urn:epSOS:ep:pre:2010")) : registryAnswer(PNR + "Response"))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		p.peer().answer("/repository", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = (rq.contains("RetrieveDocumentSetRequest") ? "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
					+ "<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
					+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse><xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId>"
					+ "<xds:DocumentUniqueId>2.999.1.7.50</xds:DocumentUniqueId><xds:mimeType>text/xml</xds:mimeType><xds:Document>"
					+ Base64.getEncoder().encodeToString(prescription.getBytes(StandardCharsets.UTF_8)) + "</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse></env:Body></env:Envelope>"
					: registryAnswer(PNR + "Response")).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// The submission set id; its identifiers, classification and association derive their ids
		// from it by suffix.
		String ss = "urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000511";
		String dispensation = cda("60593-1", "<supply classCode='SPLY' moodCode='EVN'><id root='2.999.1.13' extension='DISP-1'/><quantity value='1' unit='1'/>"
				+ "<entryRelationship typeCode='REFR'>" + ITEM + "</entryRelationship></supply>");
		// Submission: the dispensation entry ED, a submission set (uniqueId 2.999.1.7.52, source
		// 2.999.7, same patient) classified as such, a HasMember association from set to ED marked
		// Original, and the base64 dispensation as document ED.
		String pnr = "<xds:ProvideAndRegisterDocumentSetRequest xmlns:xds='urn:ihe:iti:xds-b:2007'>"
				+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ entry(ED, "2.999.1.7.51", "60593-1", "urn:epSOS:ep:dis:2010") + "<rim:RegistryPackage id='" + ss + "'>"
				+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240115103500</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:ExternalIdentifier id='" + ss + "-u' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' registryObject='" + ss + "' value='2.999.1.7.52'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-s' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' registryObject='" + ss + "' value='2.999.7'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-p' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='" + ss + "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
				+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + ss + "' id='" + ss + "-c'/>"
				+ "<rim:Association id='" + ss + "-a' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='" + ss + "' targetObject='" + ED + "'>"
				+ "<rim:Slot name='SubmissionSetStatus'><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest><xds:Document id='" + ED + "'>"
				+ Base64.getEncoder().encodeToString(dispensation.getBytes(StandardCharsets.UTF_8)) + "</xds:Document></xds:ProvideAndRegisterDocumentSetRequest>";
		try
		{
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/edisp", contentType(PNR), request(PNR, null, pnr));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			List<ProxyTestServer.Received> reg = p.peer().received("/registry");
			// Exactly two registry calls, in order: the prescription query, then the storno.
			assertEquals(2, reg.size());
			// The query has to filter on the prescription's class code in the coded form
			// code^^scheme and on its format code.
			assertTrue(reg.get(0).text(), reg.get(0).text().contains("('57833-6^^2.16.840.1.113883.6.1')") && reg.get(0).text().contains("urn:epSOS:ep:pre:2010"));
			// the storno: the ePrescription's metadata replacing itself
			assertTrue(reg.get(1).text(), reg.get(1).text().contains("AssociationType:RPLC") && reg.get(1).text().contains("targetObject=\"" + EP + "\""));
			List<ProxyTestServer.Received> rep = p.peer().received("/repository");
			// Exactly two repository calls: the retrieve of the prescription, then the submission
			// carrying the dispensation.
			assertEquals(2, rep.size());
			// The second call must carry an append association, name the prescription's entry EP
			// and contain the dispensation's DISP-1 identifier.
			assertTrue(rep.get(1).text(), rep.get(1).text().contains("AssociationType:APND") && rep.get(1).text().contains(EP) && rep.get(1).text().contains("DISP-1"));
		} finally
		{
			// Runs even when an assertion fails, so later tests see the shipped AT_CFG and start
			// with an empty peer log.
			p.writeCodeMap("global", "AT_CFG.xml", shipped);
			p.reload();
			p.peer().clear();
		}
	}
}
