/*
 * Checks the store path of the PIX manager service in two rounds that share one scripted
 * TestPixManager. In the first round the registry answers with an empty object list, in the second
 * with one document. After each post the test compares the file count of the store directory and
 * the number of requests forwarded to the peer's pixmanager path against baselines taken before
 * the first post. In the second round both counts must stay unchanged.
 */
package com.lanbelor.proxy.handler.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.TestPixManager;

import java.io.File;

import org.junit.Test;

/**
 * The shipped service PIXManagerV3Store (/SpiritProxy/PIXManagerV3/store): Hl7PatientDelete asks
 * the PIX manager (TestPixManager) for the patient's XDS identifier and the
 * registry for its documents; without documents the delete is written to target/hl7v3store
 * (Hl7V3MessageStore) and forwarded, with a document it is refused and not forwarded.
 */
public class PatientDeleteHandlerTest
{
	private static final String DELETE = "urn:hl7-org:v3:PRPA_IN201303UV02";
	/**
	 * This is a SOAP 1.2 AdhocQueryResponse template. String.format fills %s with the registry
	 * objects: empty for a patient without documents, or DOC for one document.
	 */
	private static final String RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
			+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>%s</rim:RegistryObjectList></query:AdhocQueryResponse></env:Body></env:Envelope>";
	private static final String DOC = "<rim:ExtrinsicObject id='urn:uuid:0f3b1e2a-7c41-4d55-9a7e-5b2d9c1e0001' mimeType='text/xml'"
			+ " objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'/>";

	@Test
	public void deleteIsStoredOnlyForPatientsWithoutDocuments() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// the PIX manager: the patient 4711 of domain 2.999.1.2 is X815 in the XDS domain 2.999.1.1
		try (TestPixManager pix = new TestPixManager(p, "P-4711^^^&2.999.1.2&ISO~X815^^^&2.999.1.1&ISO"))
		{
			answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
			p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", String.format(RSP, ""));
			File store = new File("target/hl7v3store");
			// The directory may not exist before anything has been stored, so a missing directory
			// counts as zero files. store.list() is only called after the post, so the later
			// assertions rely on the store having created it.
			int stored = store.exists() ? store.list().length : 0;
			int fed = p.peer().received("/pixmanager").size();

			ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/store", DELETE, "PRPA_IN201303UV02");

			assertEquals(r.body, "AA", xpath(r.body, "//v3:acknowledgement/v3:typeCode/@code"));
			// The last registry request is the one this post caused. Its query must carry the
			// XDS-domain identifier that the PIX manager mapped, with & escaped as &amp; inside
			// the XML.
			String query = p.peer().received("/registry").get(p.peer().received("/registry").size() - 1).text();
			assertTrue(query, query.contains("X815^^^&amp;2.999.1.1&amp;ISO"));
			assertEquals(stored + 1, store.list().length);
			assertEquals(fed + 1, p.peer().received("/pixmanager").size());

			// From here on the registry answers with DOC, so the same delete now meets a patient
			// who has a document.
			p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", String.format(RSP, DOC));
			r = post(p, "/SpiritProxy/PIXManagerV3/store", DELETE, "PRPA_IN201303UV02");

			assertEquals(r.body, "AE", xpath(r.body, "//v3:acknowledgement/v3:typeCode/@code"));
			assertEquals(stored + 1, store.list().length);
			assertEquals(fed + 1, p.peer().received("/pixmanager").size());
		}
	}
}
