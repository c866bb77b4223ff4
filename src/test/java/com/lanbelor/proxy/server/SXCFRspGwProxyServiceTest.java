/*
 * Drives the XCF responding gateway at /EldaZo/XCFRspGW against a peer that plays both registry
 * and repository. Once per class, the handler map's loopback address is rewritten to the peer and
 * the proxy is reloaded. Before each test the peer is cleared and given one registry entry and the
 * matching document. Each test posts a fetch, either synchronously or with a ReplyTo.
 * assertFetched then checks the answer, and that the registry got exactly one rewritten query and
 * the repository exactly one retrieve.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XCF responding gateway of the running proxy (/EldaZo/XCFRspGW): a cross gateway fetch for
 * the home community is checked (XcfValidation), sent as FindDocuments to the registry
 * (XcfDispatch), and every document found is retrieved from the repository and embedded in the
 * answer (XcfDocRetrieve, useEmbeddedAttachment). Synchronously the caller gets the answer; with a
 * WS-Addressing ReplyTo it gets HTTP 202 and the answer is posted to the ReplyTo address.
 */
public class SXCFRspGwProxyServiceTest
{
	private static final String FETCH = "urn:ihe:iti:2011:CrossGatewayFetch";
	/**
	 * The query id the caller sends. assertFetched expects the registry to receive a different id,
	 * so the gateway replaces it.
	 */
	private static final String XCF_QUERY = "urn:uuid:f2072993-9478-41df-a603-8f016706efe8";

	private ProxyTestServer p;

	@BeforeClass
	public static void configure() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Points the XcfDocRetrieve handler's loopback URL at the peer; the proxy reads the
		// changed map only after the reload that follows.
		rewrite(p, "proxy", "XcfDocRetrieve_HandlerInjection.xml", "http://127.0.0.1:18080", p.peer().url());
		p.reload();
	}

	@Before
	public void peer()
	{
		p = ProxyTestServer.get();
		p.peer().clear();
		// The registry's single entry has unique id 2.999.1.7.1001, the same id the repository
		// answer below carries, so the gateway's retrieve of the found entry gets its document.
		p.peer().answer("/registry", SOAP12, queryAnswer(stableEntry(4, PID, "2.999.1.7.1001", null)));
		p.peer().answer("/repository", SOAP12, XdsMessages.answer("urn:ihe:iti:2007:RetrieveDocumentSetResponse",
				"<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse>"
						+ "<xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId><xds:DocumentUniqueId>2.999.1.7.1001</xds:DocumentUniqueId><xds:mimeType>text/plain</xds:mimeType>"
						+ "<xds:Document>RGlzY2hhcmdlIGxldHRlcg==</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse>"));
	}

	@After
	public void clear()
	{
		// Cleared after each test as well, so this class's registrations and received requests do
		// not stay on the peer.
		p.peer().clear();
	}

	private static String fetch(String replyTo)
	{
		// replyTo is passed to request: null for the synchronous test, a peer URL for the
		// asynchronous one. The fetch asks for LeafClassWithRepositoryItem, which the registry
		// must see as LeafClass.
		return request(FETCH, replyTo, findDocuments(XCF_QUERY, "urn:oid:2.999.1.3", "LeafClassWithRepositoryItem", PID, "11490-0^^2.16.840.1.113883.6.1"));
	}

	private void assertFetched(String answer)
	{
		assertTrue(answer, answer.contains("ResponseStatusType:Success"));
		assertTrue(answer, answer.contains("value=\"2.999.1.7.1001\""));
		// the document, embedded in its entry
		assertTrue(answer, answer.matches("(?s).*<[^>]*Document xmlns[^>]*>RGlzY2hhcmdlIGxldHRlcg==</[^>]*Document></rim:ExtrinsicObject>.*"));
		List<ProxyTestServer.Received> q = p.peer().received("/registry");
		assertEquals(1, q.size());
		String sent = q.get(0).text();
		assertTrue(sent, sent.contains(">urn:ihe:iti:2007:RegistryStoredQuery<"));
		// The forwarded query carries this id, not the XCF_QUERY id the caller sent.
		assertTrue(sent, sent.contains("id=\"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d\""));
		assertTrue(sent, sent.contains("returnType=\"LeafClass\""));
		// One retrieve for the one entry found.
		assertEquals(1, p.peer().received("/repository").size());
	}

	@Test
	public void fetchAnsweredWithDocuments() throws Exception
	{
		ProxyTestServer.Reply r = p.post("/EldaZo/XCFRspGW", contentType(FETCH), fetch(null));

		assertEquals(r.toString(), 200, r.status);
		assertFetched(r.body);
	}

	@Test
	public void asyncFetchAnsweredToReplyTo() throws Exception
	{
		p.peer().answer("/xcf-reply", ex -> {
			// A length of -1 sends the 202 without a body.
			ex.sendResponseHeaders(202, -1);
			ex.close();
		});

		// The ReplyTo points back at the peer, so the asynchronous answer lands in the peer's
		// received list.
		ProxyTestServer.Reply r = p.post("/EldaZo/XCFRspGW", contentType(FETCH), fetch(p.peer().url() + "/xcf-reply"));

		assertEquals(r.toString(), 202, r.status);
		// The answer is posted only after the 202 has been returned, so the test polls: at most
		// 100 checks 100 ms apart, about ten seconds, stopping as soon as /xcf-reply has a
		// request.
		for (int i = 0; i < 100 && p.peer().received("/xcf-reply").isEmpty(); i++)
			Thread.sleep(100);
		List<ProxyTestServer.Received> replies = p.peer().received("/xcf-reply");
		assertEquals(1, replies.size());
		// The posted answer must carry this uuid in RelatesTo.
		assertTrue(replies.get(0).text(), replies.get(0).text().contains("urn:uuid:6a0f3c1e-2b4d-4e5f-8a9b-0c1d2e3f4a5b</wsa:RelatesTo>"));
		// The asynchronous answer must hold the same content as the synchronous one.
		assertFetched(replies.get(0).text());
	}
}
