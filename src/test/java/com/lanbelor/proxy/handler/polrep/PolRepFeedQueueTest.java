/*
 * Stops the forward queue, posts a policy feed to the queue path and checks the immediate success
 * reply. At that point nothing has been delivered, one PFW order exists and the policy set sits in
 * the policy cache on disk. A reload with fq follows, and the test polls until the peer has the
 * feed and the order is gone. orders() reads the queue table directly.
 */
package com.lanbelor.proxy.handler.polrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.log.base.Action;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

/**
 * Policy feeds through the forward queue (/EldaZo/PolRep/queue, LDIF Proxy-Service-PolRep cn=20):
 * PolRepFeedCache (PolRepRqPolicyCacheHandler) writes the fed policy set to the policy cache,
 * PolRepFeedFq (PolRepFqHandler) queues the feed (table PFW) and answers at once; the queue
 * delivers it to the policy repository at $PEER_URL/polrep.
 */
public class PolRepFeedQueueTest
{
	/**
	 * The WS-Trust Issue action, sent both as wsa:Action and as the content type's action
	 * parameter.
	 */
	private static final String ISSUE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";

	/**
	 * A token request of type submitpolicy whose SAML assertion holds a PolicySet with id
	 * 4711-feed; that id names the cache file and is looked for in the delivered message.
	 */
	public static final String FEED = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>" + ISSUE + "</wsa:Action><wsa:MessageID>urn:uuid:5d0c1a2b-25aa-4000-8000-000000000001</wsa:MessageID></env:Header>"
			+ "<env:Body><wst:RequestSecurityToken xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512'>"
			+ "<wst:TokenType>urn:epsos:acs:acs:2010:submitpolicy</wst:TokenType><wst:OnBehalfOf>"
			+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:xacml-saml='urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion' ID='_a25' Version='2.0' IssueInstant='2024-05-02T10:00:00Z'>"
			+ "<saml:Issuer>pap</saml:Issuer><saml:Statement xsi:type='xacml-saml:XACMLPolicyStatementType'>"
			+ "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='4711-feed'"
			+ " PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target/></PolicySet>"
			+ "</saml:Statement></saml:Assertion></wst:OnBehalfOf></wst:RequestSecurityToken></env:Body></env:Envelope>";

	/**
	 * count(*) always returns one row; the connection and result set close in try-with-resources.
	 */
	private static int orders(ProxyTestServer p) throws Exception
	{
		try (Connection c = p.db(); ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM PFW WHERE PFW_GROUP = 'PolRepFeed'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void feedCachedQueuedAndDelivered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/polrep", "application/soap+xml", "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<wst:RequestSecurityTokenResponseCollection xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512'/></env:Body></env:Envelope>");
		// With the queue stopped, the order stays in PFW, so the queued state can be checked
		// before any delivery.
		ForwardManag.getInstance().stop(new ArchiveLogMessage(new Action("test"), "stop forward queue"));

		ProxyTestServer.Reply r = p.post("/EldaZo/PolRep/queue", "application/soap+xml; charset=UTF-8; action=\"" + ISSUE + "\"", FEED);
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		assertEquals(0, p.peer().received("/polrep").size());
		assertEquals(1, orders(p));
		// The cache file is named after the PolicySetId.
		String cached = new String(Files.readAllBytes(new File(p.configDir(), "policyCache/4711-feed.xml").toPath()), "UTF-8");
		assertTrue(cached, cached.contains("PolicySetId=\"4711-feed\""));

		// The reload with fq must return 200; after it, the queued order is expected to be
		// delivered.
		assertEquals(200, p.get("/EldaZo/reload?fq").status);
		long end = System.currentTimeMillis() + 20000;
		// Poll every 200 ms, for up to 20 s, until the peer has the feed and the table is empty.
		while ((p.peer().received("/polrep").isEmpty() || orders(p) > 0) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		List<ProxyTestServer.Received> got = p.peer().received("/polrep");
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains("PolicySetId=\"4711-feed\""));
		// Delivery removes the order; a leftover row would mean it is still pending.
		assertEquals(0, orders(p));
	}
}
