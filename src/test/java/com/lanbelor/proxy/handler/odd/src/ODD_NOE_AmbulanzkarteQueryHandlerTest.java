/*
 * Two tests post a FindDocuments query to the outpatient-card registry path while the registry
 * peer returns entries built by entry(). The first rewrites the global AT_CFG so that the home
 * repository is this proxy and reloads. It has the repository peer answer retrieves with MTOM
 * CDAs. It then checks that card AK-1's two letters are replaced by an on-demand entry whose
 * unique-ID extension decompresses to patient and card. Retrieving that entry must merge both
 * visits. The second test checks that each card's entry takes the service times of its own
 * documents.
 */
package com.lanbelor.proxy.handler.odd.src;

import static com.lanbelor.proxy.server.XdsMessages.MTOM;
import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.cda;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.retrieveAnswerMtom;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The on-demand outpatient card (handler AmbulanzkarteSrc, ODD_NOE_AmbulanzkarteQueryHandler, of the
 * registry proxy service RegistryAmbulanzkarte, /EldaZo/registry/ambulanzkarte): in the registry's
 * answer to a FindDocuments, the two approved discharge letters of outpatient card AK-1 (reference
 * ID of type 2.999.1.2.AC) are replaced by one on-demand entry whose unique ID carries the patient
 * and the card (compressed); a document of another class stays as it is. A retrieve of that entry
 * at the repository proxy's on-demand path /EldaZo/repository/odd (handler AmbulanzkarteRep, ODD_NOE_AmbulanzkarteRepositoryHandler) is
 * answered with one CDA merged from the card's documents, found at the registry and retrieved from
 * the repository.
 */
public class ODD_NOE_AmbulanzkarteQueryHandlerTest
{
	/**
	 * The card's reference ID: value, assigning authority and ID type 2.999.1.2.AC; entry()
	 * escapes it with xml().
	 */
	static final String CARD = "AK-1^^^&2.999.1.2&ISO^2.999.1.2.AC";

	static String entry(int n, String uniqueId, String classCode, String refId, String start, String stop, String description)
	{
		// n is zero-padded to 12 digits; the suffixes -a, -c, -p and -u keep child object ids
		// distinct.
		String id = String.format("urn:uuid:6e2f1d3b-8c4a-4d9e-8f1a-%012d", n);
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>" + start + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>2.999.1.4</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='serviceStartTime'><rim:ValueList><rim:Value>" + start + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='serviceStopTime'><rim:ValueList><rim:Value>" + stop + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='urn:ihe:iti:xds:2013:referenceIdList'><rim:ValueList><rim:Value>" + xml(refId) + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Name><rim:LocalizedString value='" + description + "'/></rim:Name>"
				+ "<rim:Description><rim:LocalizedString value='" + description + "'/></rim:Description>"
				+ "<rim:Classification classificationScheme='urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d' classifiedObject='" + id + "' id='" + id + "-a' nodeRepresentation=''>"
				+ "<rim:Slot name='authorInstitution'><rim:ValueList><rim:Value>Klinikum Test^^^^^^^^^2.999.7</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
				+ "<rim:Classification classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a' classifiedObject='" + id + "' id='" + id + "-c' nodeRepresentation='" + classCode + "'>"
				+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
				+ "<rim:ExternalIdentifier id='" + id + "-p' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + id + "' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='" + id + "-u' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + id + "' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject>";
	}

	@Test
	public void cardsDocumentsAreReplacedByOneOnDemandEntryAndMergedOnRetrieve() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// the home country's repository (global AT_CFG) is this proxy's repository service
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRepository\" value=\"http://127.0.0.1:8081", "\"XdsRepository\" value=\"" + p.baseUrl());
		// Reloading makes the proxy read the rewritten AT_CFG before the query is sent.
		p.reload();
		p.peer().answer("/repository", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Any request not naming 2.999.1.7.2002 is answered as 2.999.1.7.2001, and the text is
			// chosen by the last digit, so the merged CDA must show both visits.
			String uid = rq.contains("2.999.1.7.2002") ? "2.999.1.7.2002" : "2.999.1.7.2001";
			byte[] b = retrieveAnswerMtom(uid, cda(uid, "8648-8", "Verlauf", uid.endsWith("1") ? "First visit: wound dressed." : "Second visit: stitches removed."))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", MTOM);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// Retrieves made earlier are counted first, so the check at the end sees only this test's
		// two.
		int retrieved = p.peer().received("/repository").size();
		// Entries 1 and 2 are class 11490-0 on card AK-1 and are to be merged; entry 3 has another
		// class and card and must stay.
		p.peer().answer("/registry", SOAP12, queryAnswer(entry(1, "2.999.1.7.2001", "11490-0", CARD, "20240110080000", "20240110120000", "Visit 1")
				+ entry(2, "2.999.1.7.2002", "11490-0", CARD, "20240117080000", "20240117110000", "Visit 2")
				+ entry(3, "2.999.1.7.2003", "34133-9", "AK-2^^^&2.999.1.2&ISO^2.999.1.2.AC", "20240101080000", "20240101090000", "Summary")));
		String rsq = "urn:ihe:iti:2007:RegistryStoredQuery";

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/ambulanzkarte", contentType(rsq),
				request(rsq, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

		assertEquals(r.toString(), 200, r.status);
		// The card's documents must no longer appear by unique ID in the answer.
		assertFalse(r.body, r.body.contains("2.999.1.7.2001"));
		assertFalse(r.body, r.body.contains("2.999.1.7.2002"));
		// The document of class 34133-9 passes through unchanged.
		assertTrue(r.body, r.body.contains("2.999.1.7.2003"));
		assertTrue(r.body, r.body.contains("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248"));
		// the entry's unique ID (the submission set's is root.<time>.<n>)
		Matcher uid = Pattern.compile("value=\"2\\.999\\.1\\.9\\.([^\"]*[^0-9.\"][^\"]*)\"").matcher(r.body);
		// The pattern needs one character that is neither digit nor dot, which rules out the
		// submission set's unique ID under the same root.
		assertTrue(r.body, uid.find());
		// A compressor without field rules must restore exactly PID + "|-|" + CARD.
		assertEquals(PID + "|-|" + CARD, new StringCompressor(null, true, true).decompress(uid.group(1)));
		assertTrue(r.body, r.body.contains("Visit 1") && r.body.contains("Visit 2"));
		// The entry carries visit 2's start, 20240117080000, the later of the two.
		assertTrue(r.body, r.body.contains("20240117080000"));

		String retrieveAction = "urn:ihe:iti:2007:RetrieveDocumentSet";
		ProxyTestServer.Reply doc = p.post("/EldaZo/repository/odd", contentType(retrieveAction), request(retrieveAction, null, retrieve(null, "2.999.1.9." + uid.group(1))));

		assertEquals(doc.toString(), 200, doc.status);
		assertTrue(doc.body, doc.body.contains("First visit: wound dressed."));
		assertTrue(doc.body, doc.body.contains("Second visit: stitches removed."));
		// Exactly two retrieves went out, one per card document; the third document was not
		// fetched.
		assertEquals(retrieved + 2, p.peer().received("/repository").size());
	}

	@Test
	public void eachCardsEntryGetsTheServiceTimesOfItsOwnDocuments() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Here all three entries are class 11490-0, but entry 4 is on card AK-2, so each card gets
		// its own on-demand entry.
		p.peer().answer("/registry", SOAP12, queryAnswer(entry(1, "2.999.1.7.2001", "11490-0", CARD, "20240110080000", "20240110120000", "Visit 1")
				+ entry(2, "2.999.1.7.2002", "11490-0", CARD, "20240117080000", "20240117110000", "Visit 2")
				+ entry(4, "2.999.1.7.2004", "11490-0", "AK-2^^^&2.999.1.2&ISO^2.999.1.2.AC", "20240101080000", "20240101090000", "Visit 3")));
		String rsq = "urn:ihe:iti:2007:RegistryStoredQuery";

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/ambulanzkarte", contentType(rsq),
				request(rsq, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

		assertEquals(r.toString(), 200, r.status);
		// Entry 4, though alone on its card, is replaced as well.
		assertFalse(r.body, r.body.contains("2.999.1.7.2004"));
		// card AK-1: its latest start and stop; card AK-2: those of its one document
		assertTrue(r.body, r.body.contains("20240117080000") && r.body.contains("20240117110000"));
		// AK-2's entry keeps its one document's start and stop.
		assertTrue(r.body, r.body.contains("20240101080000") && r.body.contains("20240101090000"));
	}
}
