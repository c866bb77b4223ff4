/*
 * Sends two provide-and-register submissions for the same patient through one service while the
 * peer plays registry, repository, PDQ supplier and PIX manager. The first time the registry's
 * query returns nothing, so the consent goes on unchanged and the patient is later looked up and
 * fed. The second time the registry returns the first consent, so the proxy submits the new one as
 * its replacement. bppcEntry builds the document entry both for the submissions and for the
 * registry's query answer; the peer is cleared in finally so its stubs and recordings don't reach
 * other tests.
 */
package com.lanbelor.proxy.handler.xds;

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

import com.lanbelor.proxy.Hl7V3TestMessages;
import com.lanbelor.proxy.ProxyTestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The registry proxy service RegistryBPPC (/EldaZo/registry/bppc, handlers EBPPCSubmit and
 * BPPCPublishPatient): the patient's first BPPC consent (opt-in policy) goes on to the repository,
 * then his demographics are asked at the PDQ supplier and fed to the central PIX manager through
 * the forward queue; his next consent is sent by the proxy as replacement of the first one.
 */
public class BPPCConsentHandlersTest
{
	/**
	 * Also used with "Response" appended as the action of the repository's stubbed answer.
	 */
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	/**
	 * OLD and NEW differ only in their last digits; submission derives each submission set's ID
	 * from them.
	 */
	private static final String OLD = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000301";
	private static final String NEW = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000311";

	/** a BPPC document entry with the policy ID as event code */
	static String bppcEntry(String id, String uniqueId, String policy)
	{
		// The policy goes in the last classification and the patient ID, XML-escaped, and the
		// given unique ID in the two external identifiers; both submissions and the stubbed answer
		// pass 2.999.1.8.1 as policy.
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='languageCode'><rim:ValueList><rim:Value>de-AT</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>2.999.1.4</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Name><rim:LocalizedString value='Einwilligung'/></rim:Name>"
				+ code(id, "41a5887f-8865-4c09-adf7-e362475b143a", "57016-8", "2.16.840.1.113883.6.1")
				+ code(id, "f0306f51-975f-434e-a61c-c59651d33983", "57016-8", "2.16.840.1.113883.6.1")
				+ code(id, "a09d5840-386c-46f2-b5ad-9c3699a4309d", "urn:ihe:iti:bppc:2007", "1.3.6.1.4.1.19376.1.2.3")
				+ code(id, "f4f85eac-e6cb-4883-b524-f2705394840f", "N", "2.16.840.1.113883.5.25")
				+ code(id, "f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", "AT", "1.0.3166.1")
				+ code(id, "cccf5598-8b07-4b77-a05e-ae952c785ead", "General Medicine", "2.999.1.10")
				+ code(id, "2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", policy, "1.3.6.1.4.1.85438.11.10.1.3.3.8.5")
				+ "<rim:ExternalIdentifier id='" + id + "-p' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + id + "' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='" + id + "-u' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + id + "' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject>";
	}

	@Test
	public void firstConsentPublishesPatientNextOneReplacesIt() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// An empty registry answer makes the first submission the patient's first consent.
		p.peer().answer("/registry", SOAP12, queryAnswer(""));
		p.peer().answer("/repository", SOAP12, registryAnswer(PNR + "Response"));
		Hl7V3TestMessages.answer(p, "/pdqv3", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02");
		Hl7V3TestMessages.answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		try
		{
			// the first consent of the patient: sent on, then the patient is published
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/bppc", contentType(PNR), request(PNR, null, submission(OLD, "2.999.1.7.30")));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			// The proxy's registry query searches by the consent's class code 57016-8.
			assertTrue(p.peer().received("/registry").get(0).text(), p.peer().received("/registry").get(0).text().contains("('57016-8^^2.16.840.1.113883.6.1')"));
			assertEquals(1, p.peer().received("/repository").size());
			// The feed goes through the forward queue after the reply, so this polls every 200 ms
			// for up to 30 s; on timeout get(0) below throws and the test fails.
			long end = System.currentTimeMillis() + 30000;
			while (p.peer().received("/pixmanager").isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(200);
			// The PDQ query went out as PRPA_IN201305UV02 before the feed.
			assertTrue(p.peer().received("/pdqv3").get(0).text(), p.peer().received("/pdqv3").get(0).text().contains("PRPA_IN201305UV02"));
			String feed = p.peer().received("/pixmanager").get(0).text();
			assertTrue(feed, feed.contains("PRPA_IN201301UV02") && feed.contains("P-4711"));

			// the next one replaces it: the proxy sends it itself, and the caller gets the repository's answer
			p.peer().answer("/registry", SOAP12, queryAnswer(bppcEntry(OLD, "2.999.1.7.30", "2.999.1.8.1")));
			r = p.post("/EldaZo/registry/bppc", contentType(PNR), request(PNR, null, submission(NEW, "2.999.1.7.31")));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			List<ProxyTestServer.Received> rep = p.peer().received("/repository");
			assertEquals(2, rep.size());
			// The second repository request is the proxy's own submission and links the new entry
			// to OLD by an RPLC association.
			assertTrue(rep.get(1).text(), rep.get(1).text().contains("AssociationType:RPLC") && rep.get(1).text().contains(OLD));
		} finally
		{
			p.peer().clear();
		}
	}

	/** a provide and register of a BPPC consent (opt-in policy) of the patient */
	private static String submission(String id, String uniqueId)
	{
		// Swaps the prefix so each submission set gets its own ID, e.g. ...000000000301 gives
		// 3c9f1d2e-4a5b-4c6d-8e7f-000000000301.
		String ss = id.replace("5d1e0c2a-7b3f-4c8d-9e0f", "3c9f1d2e-4a5b-4c6d-8e7f");
		// A minimal CDA with the same LOINC code, sent Base64 as the document content.
		String consent = "<ClinicalDocument xmlns='urn:hl7-org:v3'><code code='57016-8' codeSystem='2.16.840.1.113883.6.1'/><title>Einwilligung</title></ClinicalDocument>";
		// The submission set's unique ID is the document's plus ".1", e.g. 2.999.1.7.30.1, and the
		// xds:Document ID matches the entry's ID.
		return "<xds:ProvideAndRegisterDocumentSetRequest xmlns:xds='urn:ihe:iti:xds-b:2007'>"
				+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ bppcEntry(id, uniqueId, "2.999.1.8.1") + "<rim:RegistryPackage id='" + ss + "'>"
				+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240115103500</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:ExternalIdentifier id='" + ss + "-u' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' registryObject='" + ss + "' value='" + uniqueId + ".1'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-s' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' registryObject='" + ss + "' value='2.999.7'/>"
				+ "<rim:ExternalIdentifier id='" + ss + "-p' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='" + ss + "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
				+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + ss + "' id='" + ss + "-c'/>"
				+ "<rim:Association id='" + ss + "-a' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='" + ss + "' targetObject='" + id + "'>"
				+ "<rim:Slot name='SubmissionSetStatus'><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest><xds:Document id='" + id + "'>"
				+ Base64.getEncoder().encodeToString(consent.getBytes(StandardCharsets.UTF_8)) + "</xds:Document></xds:ProvideAndRegisterDocumentSetRequest>";
	}
}
