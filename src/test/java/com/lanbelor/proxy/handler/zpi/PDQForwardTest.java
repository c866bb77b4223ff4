/*
 * Drives one PDQ query through the running proxy and checks both the proxy's reply and what the
 * ZPI supplier stub received. Both supplier answers are registered on the shared peer before the
 * post. The request count at the ZPI path is read before the post, so the assertions still hold
 * when earlier tests have already used the same server and peer.
 */
package com.lanbelor.proxy.handler.zpi;

import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * A PDQ query through the ZPI handler (ZpiIntegration of the shipped service PDQV3Zpi,
 * /SpiritProxy/PDQV3/zpi, forward class PDQForward): the local supplier finds no patient, so the
 * proxy repeats the query at the central patient index's supplier and answers with its patient,
 * the acknowledgement naming the ZPI endpoint. Both suppliers on loopback.
 */
public class PDQForwardTest
{
	@Test
	public void queryUnansweredLocallyIsAnsweredByTheZpi() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String anonymous = "http://www.w3.org/2005/08/addressing/anonymous";
		p.peer().answer("/pdqv3", "application/soap+xml; charset=UTF-8", soap("urn:hl7-org:v3:PRPA_IN201306UV02", anonymous, message("PRPA_IN201306UV02_empty")));
		p.peer().answer("/zpi/pdqv3", "application/soap+xml; charset=UTF-8", soap("urn:hl7-org:v3:PRPA_IN201306UV02", anonymous, message("PRPA_IN201306UV02")));
		// The peer keeps the requests of earlier tests, so this test's request is the one at index
		// before, not at index zero.
		int before = p.peer().received("/zpi/pdqv3").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PDQV3/zpi", "urn:hl7-org:v3:PRPA_IN201305UV02", "PRPA_IN201305UV02");

		assertEquals(r.body, "urn:hl7-org:v3:PRPA_IN201306UV02", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "P-4711", xpath(r.body, "//v3:PRPA_IN201306UV02//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(r.body, "AA", xpath(r.body, "//v3:PRPA_IN201306UV02/v3:acknowledgement/v3:typeCode/@code"));
		// contains is used because only the fixed part of the detail text is checked here; the
		// endpoint that follows it is not.
		assertTrue(r.body, xpath(r.body, "//v3:acknowledgementDetail/v3:text").contains("forwarded to the ZPI endpoint"));
		// Exactly one new request reached the ZPI supplier, so the proxy repeated the query once.
		assertEquals(before + 1, p.peer().received("/zpi/pdqv3").size());
		// The query that reached the ZPI must still carry the family name Muster, so the patient
		// the ZPI is asked about is the one of the posted query.
		assertEquals("Muster", xpath(p.peer().received("/zpi/pdqv3").get(before).text(), "//v3:PRPA_IN201305UV02//v3:livingSubjectName/v3:value/v3:family"));
	}
}
