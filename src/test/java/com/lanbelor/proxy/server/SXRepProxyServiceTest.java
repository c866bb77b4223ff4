/*
 * All tests share one ProxyTestServer. configure runs once; it points the on-demand handlers at
 * the peer and the global XdsRepository at the proxy itself, then reloads. Before each test the
 * peer's /repository gets a handler that builds an MTOM answer from the requested unique ID. Each
 * test sends a request through the proxy and checks both the reply and what the peer received.
 * Clearing the peer before and after each test makes the received counts start at zero.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.server.XdsMessages.MTOM;
import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.cda;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.documentEntry;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.retrieveAnswerMtom;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XDS repository proxy of the running proxy (/EldaZo/repository, the kept later
 * SXRepProxyService): a retrieve (ITI-43) of a stored document is forwarded to the repository at
 * $PEER_URL/repository and its MTOM answer returned (two documents in one request as well); a
 * retrieve of an on-demand entry at /EldaZo/repository/odd is answered by the handler OnDemandRep with one CDA merged from all CDA documents of the patient (class
 * codes of the ALL_CDA format codes, found at the registry and retrieved through the proxy's
 * repository service); the HTTP "MHD retrieve" renders a CDA as HTML.
 */
public class SXRepProxyServiceTest
{
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";
	/**
	 * Unique ID of the on-demand entry that the registry answer returns and that the retrieve at
	 * /EldaZo/repository/odd asks for.
	 */
	private static final String ODD_UID = "2.999.1.8.1700000000000.1";

	/**
	 * Set in peer before each test and used by every test and by clear.
	 */
	private ProxyTestServer p;

	@BeforeClass
	public static void configure() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// the on-demand handlers ask the registry of the test's peer, and the home country's
		// repository (global AT_CFG) is this proxy's repository service
		rewrite(p, "proxy", "OnDemandSrc_HandlerInjection.xml", "http://127.0.0.1:18080", p.peer().url());
		// Because XdsRepository now points at this proxy's base URL, OnDemandRep's retrieves pass
		// through the proxy's repository service and then reach the peer's /repository.
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRepository\" value=\"http://127.0.0.1:8081", "\"XdsRepository\" value=\"" + p.baseUrl());
		// A single reload covers the whole class; these rewrites are not undone afterwards.
		p.reload();
	}

	@Before
	public void peer()
	{
		p = ProxyTestServer.get();
		p.peer().clear();
		p.peer().answer("/repository", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A request naming 1002 anywhere gets the Plan document, otherwise the Verlauf one. A
			// request carrying both IDs therefore gets only 1002.
			String uid = rq.contains("2.999.1.7.1002") ? "2.999.1.7.1002" : "2.999.1.7.1001";
			String doc = uid.endsWith("1001") ? cda(uid, "8648-8", "Verlauf", "Discharged in good condition.") : cda(uid, "18776-5", "Plan", "Follow-up in two weeks.");
			byte[] b = retrieveAnswerMtom(uid, doc).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", MTOM);
			// The bytes are built first, because sendResponseHeaders needs their length.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	@After
	public void clear()
	{
		p.peer().clear();
	}

	@Test
	public void retrieveForwardedWithDocument() throws Exception
	{
		// A null home community leaves that attribute out of the retrieve.
		ProxyTestServer.Reply r = p.post("/EldaZo/repository", contentType(RETRIEVE), request(RETRIEVE, null, retrieve(null, "2.999.1.7.1001")));

		assertEquals(r.toString(), 200, r.status);
		// The MTOM answer is passed through as multipart/related.
		assertTrue(r.contentType, r.contentType.toLowerCase().startsWith("multipart/related"));
		assertTrue(r.body, r.body.contains("RetrieveDocumentSetResponse"));
		assertTrue(r.body, r.body.contains("Discharged in good condition."));
		List<ProxyTestServer.Received> got = p.peer().received("/repository");
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains("<xds:DocumentUniqueId>2.999.1.7.1001</xds:DocumentUniqueId>"));
	}

	@Test
	public void twoDocumentsRetrievedInOneRequest() throws Exception
	{
		// Merges two retrieves into one request: the first loses its closing tag and the second
		// its opening tag, leaving two DocumentRequest elements.
		String two = retrieve(null, "2.999.1.7.1001").replace("</xds:RetrieveDocumentSetRequest>", "")
				+ retrieve(null, "2.999.1.7.1002").replaceFirst("<xds:RetrieveDocumentSetRequest[^>]*>", "");
		String answer = retrieveAnswerMtom("2.999.1.7.1001", "Discharged in good condition.");
		String second = answer.substring(answer.indexOf("<xds:DocumentResponse>"), answer.indexOf("</xds:RetrieveDocumentSetResponse>"))
				.replace("2.999.1.7.1001", "2.999.1.7.1002").replace("doc@xds.test", "doc2@xds.test");
		// The added MIME part's Content-ID matches the copied response's reference and sits before
		// the closing boundary.
		answer = answer.replace("</xds:RetrieveDocumentSetResponse>", second + "</xds:RetrieveDocumentSetResponse>").replace("--" + XdsMessages.BOUNDARY + "--",
				"--" + XdsMessages.BOUNDARY + "\r\nContent-Type: text/xml\r\nContent-ID: <doc2@xds.test>\r\n\r\nFollow-up in two weeks.\r\n--" + XdsMessages.BOUNDARY + "--");
		// This fixed answer replaces the handler set in peer for this test only.
		p.peer().answer("/repository", MTOM, answer);

		ProxyTestServer.Reply r = p.post("/EldaZo/repository", contentType(RETRIEVE), request(RETRIEVE, null, two));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("Discharged in good condition.") && r.body.contains("Follow-up in two weeks."));
		List<ProxyTestServer.Received> got = p.peer().received("/repository");
		// Both documents go upstream in one forwarded request.
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains("2.999.1.7.1001") && got.get(0).text().contains("2.999.1.7.1002"));
	}

	@Test
	public void onDemandDocumentMergedFromThePatientsCdas() throws Exception
	{
		String odd = documentEntry(9, PID, ODD_UID, null, "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248");
		String stable = stableEntry(1, PID, "2.999.1.7.1001", null) + stableEntry(2, PID, "2.999.1.7.1002", null);
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// GetDocuments (the entry's patient), else FindDocuments (the patient's documents)
			byte[] b = queryAnswer(rq.contains("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4") ? odd : stable).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});

		ProxyTestServer.Reply r = p.post("/EldaZo/repository/odd", contentType(RETRIEVE), request(RETRIEVE, null, retrieve("urn:oid:2.999.1.3", ODD_UID)));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("Discharged in good condition."));
		assertTrue(r.body, r.body.contains("Follow-up in two weeks."));
		List<ProxyTestServer.Received> queries = p.peer().received("/registry");
		// The first query is GetDocuments for the entry, so index 1 is the FindDocuments query.
		assertEquals(2, queries.size());
		// ALL_CDA: the class codes of the CDA format codes (global map formatCode)
		String find = queries.get(1).text();
		assertTrue(find, find.contains("$XDSDocumentEntryClassCode"));
		assertTrue(find, find.contains("'11490-0^^2.16.840.1.113883.6.1'"));
		assertTrue(find, find.contains("'60591-5^^2.16.840.1.113883.6.1'"));
		// One retrieve per stable entry reaches the peer through the proxy's own repository
		// service.
		assertEquals(2, p.peer().received("/repository").size());
	}

	@Test
	public void mhdRetrieveRenderedAsHtml() throws Exception
	{
		p.peer().answer("/mhd/Binary/7", "text/xml", cda("2.999.1.7.1001", "8648-8", "Verlauf", "Discharged in good condition."));

		// The URL carries _format=xml; the check below shows the proxy drops it before calling the
		// peer.
		ProxyTestServer.Reply r = p.get("/EldaZo/repository?mhdRetrieveUrl=" + URLEncoder.encode(p.peer().url() + "/mhd/Binary/7?_format=xml", "UTF-8"));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.contentType, r.contentType.startsWith("text/html"));
		assertTrue(r.body, r.body.contains("<title>Entlassungsbrief</title>"));
		assertTrue(r.body, r.body.contains("Max Muster"));
		assertTrue(r.body, r.body.contains("Discharged in good condition."));
		List<ProxyTestServer.Received> got = p.peer().received("/mhd/Binary/7");
		assertEquals(1, got.size());
		assertEquals("GET", got.get(0).method);
		assertTrue(got.get(0).uri, !got.get(0).uri.contains("_format"));
	}

	@Test
	public void mhdRetrieveFromOtherHostRefused() throws Exception
	{
		// The URL points at the proxy's own status page instead of the peer.
		ProxyTestServer.Reply r = p.get("/EldaZo/repository?mhdRetrieveUrl=" + URLEncoder.encode(p.baseUrl() + "/EldaZo/status/alive", "UTF-8"));

		// The alive text must not appear, meaning the proxy did not fetch that page and return it.
		assertFalse(r.body, r.body.contains("STILL ALIVE"));
	}
}
