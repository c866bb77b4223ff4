/*
 * Uses Hl7V3TestMessages to set the peer's /pdqv3 answer, to post a SOAP request with a given
 * action and message template, and to read values by XPath. One query-response answer serves both
 * the query and the continuation. It is replaced by an MCCI acknowledgement before the cancel, and
 * the forwarded requests are inspected by their offset from the baseline count.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The PDQ v3 proxy (/SpiritProxy/PDQV3, LDIF Proxy-Service-PDQV3 cn=0): query (PRPA_IN201305UV02),
 * continuation and cancel (QUQI_IN000003UV01) go to the PDQ supplier on loopback; its answers come
 * back with the response action of each (PRPA_IN201306UV02, and MCCI_IN000002UV01 for the cancel).
 */
public class PDQV3ProxyServiceTest
{
	private static final String PATH = "/SpiritProxy/PDQV3";

	@Test
	public void queryContinueAndCancel() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pdqv3", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02");
		// Baseline: index before is the forwarded query, before + 1 the continuation and before +
		// 2 the cancel.
		int before = p.peer().received("/pdqv3").size();
		for (String action : new String[] { "urn:hl7-org:v3:PRPA_IN201305UV02", "urn:hl7-org:v3:QUQI_IN000003UV01_Continue" })
		{
			// The template follows the action: the Continue action posts
			// QUQI_IN000003UV01_Continue, and any other action posts the query.
			ProxyTestServer.Reply r = post(p, PATH, action, action.endsWith("Continue") ? "QUQI_IN000003UV01_Continue" : "PRPA_IN201305UV02");
			assertEquals(r.body, 200, r.status);
			assertEquals(r.body, "urn:hl7-org:v3:PRPA_IN201306UV02", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
			assertEquals(r.body, "P-4711", xpath(r.body, "//v3:PRPA_IN201306UV02//v3:subject1/v3:patient/v3:id/@extension"));
		}
		// The continuation reaches the supplier with status code waitContinuedQueryResponse; the
		// cancel below reaches it with aborted.
		assertEquals("waitContinuedQueryResponse", xpath(p.peer().received("/pdqv3").get(before + 1).text(), "//v3:queryContinuation/v3:statusCode/@code"));

		// Set before the cancel, so the supplier answers it with an acknowledgement instead of a
		// query response.
		answer(p, "/pdqv3", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		ProxyTestServer.Reply r = post(p, PATH, "urn:hl7-org:v3:QUQI_IN000003UV01_Cancel", "QUQI_IN000003UV01_Cancel");
		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "urn:hl7-org:v3:MCCI_IN000002UV01", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "AA", xpath(r.body, "/s:Envelope/s:Body/v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals("aborted", xpath(p.peer().received("/pdqv3").get(before + 2).text(), "//v3:queryContinuation/v3:statusCode/@code"));
	}
}
