/*
 * The first test loops over the feed, revision and merge templates using one acknowledgement
 * answer, then swaps in a PRPA_IN201310UV02 answer for the query. The second test makes the peer
 * answer 503 without a body and checks the acknowledgement the proxy builds itself. All values are
 * read by XPath through Hl7V3TestMessages, and forwarded requests are picked by offset from a
 * baseline count.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The PIX v3 manager proxy (/SpiritProxy/PIXManagerV3, LDIF Proxy-Service-PIXManagerV3 cn=0): feed,
 * revision and merge (ITI-44) and the PIX query (ITI-45) are forwarded to the PIX manager on
 * loopback and its answers come back as the proxy's SOAP answers with the response action; when
 * the PIX manager fails, the proxy builds the error acknowledgement (HL7V3Util.createPIXManagerErrorRsp).
 */
public class PIXManagerV3ProxyServiceTest
{
	private static final String PATH = "/SpiritProxy/PIXManagerV3";

	@Test
	public void feedReviseMergeAndQueryAreForwarded() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int before = p.peer().received("/pixmanager").size();
		// All three ITI-44 messages share the same MCCI answer, and each must come back with that
		// action and typeCode AA.
		for (String in : new String[] { "PRPA_IN201301UV02", "PRPA_IN201302UV02", "PRPA_IN201304UV02" })
		{
			ProxyTestServer.Reply r = post(p, PATH, "urn:hl7-org:v3:" + in, in);
			assertEquals(r.body, 200, r.status);
			assertEquals(r.body, "urn:hl7-org:v3:MCCI_IN000002UV01", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
			assertEquals(r.body, "AA", xpath(r.body, "/s:Envelope/s:Body/v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		}
		// before + 2 is the third forwarded request, the merge, and its prior registered role id
		// P-4700 must survive forwarding.
		assertEquals("P-4700", xpath(p.peer().received("/pixmanager").get(before + 2).text(),
				"//v3:PRPA_IN201304UV02//v3:priorRegisteredRole/v3:id/@extension"));

		answer(p, "/pixmanager", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02");
		ProxyTestServer.Reply r = post(p, PATH, "urn:hl7-org:v3:PRPA_IN201309UV02", "PRPA_IN201309UV02");
		assertEquals(r.body, "urn:hl7-org:v3:PRPA_IN201310UV02", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		// The query answer must carry both identifiers, P-4711 and S-1001.
		assertEquals(r.body, "P-4711|S-1001", xpath(r.body, "//v3:PRPA_IN201310UV02//v3:subject1/v3:patient/v3:id/@extension"));
	}

	@Test
	public void failingManagerGivesAnErrorAcknowledgement() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// A handler instead of a canned body: sendResponseHeaders with length -1 sends status 503
		// and no response body.
		p.peer().answer("/pixmanager", ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});

		ProxyTestServer.Reply r = post(p, PATH, "urn:hl7-org:v3:PRPA_IN201304UV02", "PRPA_IN201304UV02");

		// This acknowledgement comes from the proxy, not the peer: typeCode AE, a target message
		// id of merge-1 referring to the posted merge, detail text naming 503, and a fixed
		// receiver device root.
		assertEquals(r.body, "urn:hl7-org:v3:MCCI_IN000002UV01", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "AE", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "merge-1", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		assertTrue(r.body, xpath(r.body, "//v3:acknowledgementDetail/v3:text").contains("503"));
		assertEquals(r.body, "2.999.1.6.1", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:receiver/v3:device/v3:id/@root"));
	}
}
