/*
 * Drives the proxy end to end through two posts to the same service: a stored query, and then a
 * retrieve of a document from that query's answer that carries no homeCommunityId. The retrieve
 * relies on what the proxy kept from the first answer, so the two posts must run in this order
 * against the shared ProxyTestServer instance. The peer's recorded requests are checked
 * afterwards, and clear() empties them after each test so no canned answer or received message
 * reaches another test.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The initiating gateway service InitGWHome (/EldaZo/InitGW/home, handlers XdsSetHomeUrl,
 * XdsRetrieveHcid and XdsAttributeCache): a stored query goes to $PEER_URL/initgw/&lt;patient ID
 * domain&gt;; a later retrieve of a document of its answer without homeCommunityId gets the
 * document's community from the proxy cache and goes to $PEER_URL/initgw/&lt;community&gt;.
 */
public class XdsCommunityRoutingHandlersTest
{
	private static final String SQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";
	private static final String HOME = "urn:oid:2.999.2.3";

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void queryByDomainRetrieveByCachedCommunity() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/initgw/2.999.1.1", SOAP12, queryAnswer(stableEntry(8, PID, "2.999.2.7.8", HOME)));
		// The retrieve answer is only served under HOME's path, so a Success reply shows the
		// retrieve was routed there.
		p.peer().answer("/initgw/" + HOME, SOAP12, "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/></xds:RetrieveDocumentSetResponse></env:Body></env:Envelope>");

		ProxyTestServer.Reply q = p.post("/EldaZo/InitGW/home", contentType(SQ),
				request(SQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));
		assertEquals(q.toString(), 200, q.status);
		assertTrue(q.body, q.body.contains("2.999.2.7.8"));

		// retrieve(null, ...) leaves the homeCommunityId out, so the route to /initgw/HOME can
		// only come from the query answer seen above.
		ProxyTestServer.Reply r = p.post("/EldaZo/InitGW/home", contentType(RETRIEVE), request(RETRIEVE, null, retrieve(null, "2.999.2.7.8")));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		List<ProxyTestServer.Received> got = p.peer().received("/initgw/" + HOME);
		// Exactly one request reached HOME's path, and the proxy wrote the community into its
		// HomeCommunityId element.
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains(">" + HOME + "</HomeCommunityId>"));
	}
}
