/*
 * Stubs the local PIX manager with a not-found answer and the ZPI with a hit, posts one query, and
 * checks both the proxy's reply and the query the ZPI stub received. The request count taken
 * before the post picks out this test's request on the shared peer.
 */
package com.lanbelor.proxy.handler.zpi;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * ZPI integration (handler ZpiIntegration of the shipped service PIXManagerV3Zpi,
 * /SpiritProxy/PIXManagerV3/zpi): a PIX query goes to the local PIX manager; as it knows the
 * patient under no identifier, the query is repeated at the central patient index (ZPI, both on
 * loopback) and the ZPI's identifiers are answered.
 */
public class ZPIIntegrationHandlerTest
{
	@Test
	public void pixQueryUnknownLocallyIsAnsweredByTheZpi() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02_notFound");
		answer(p, "/zpi/pixmanager", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02");
		int before = p.peer().received("/zpi/pixmanager").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/zpi", "urn:hl7-org:v3:PRPA_IN201309UV02", "PRPA_IN201309UV02");

		// The reply keeps the query response action although it was answered from the ZPI.
		assertEquals(r.body, "urn:hl7-org:v3:PRPA_IN201310UV02", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "P-4711|S-1001", xpath(r.body, "//v3:PRPA_IN201310UV02//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(r.body, "AA", xpath(r.body, "//v3:PRPA_IN201310UV02/v3:acknowledgement/v3:typeCode/@code"));
		// The detail must name the full ZPI endpoint built from the peer's URL, so the configured
		// ZPI endpoint points at the peer.
		assertTrue(r.body, xpath(r.body, "//v3:acknowledgementDetail/v3:text").contains("forwarded to the ZPI endpoint: " + p.peer().url() + "/zpi/pixmanager"));
		// the ZPI was asked for the same patient, by the proxy as the configured sender
		List<ProxyTestServer.Received> zpi = p.peer().received("/zpi/pixmanager");
		assertEquals(before + 1, zpi.size());
		String q = zpi.get(before).text();
		// The repeated query still asks for the same patient id as the posted query.
		assertEquals("P-4711", xpath(q, "//v3:PRPA_IN201309UV02//v3:patientIdentifier/v3:value/@extension"));
		// The proxy sends under its configured sender device and addresses the ZPI's receiver
		// device.
		assertEquals("2.999.1.8.1", xpath(q, "//v3:PRPA_IN201309UV02/v3:sender/v3:device/v3:id/@root"));
		assertEquals("2.999.4.5.1", xpath(q, "//v3:PRPA_IN201309UV02/v3:receiver/v3:device/v3:id/@root"));
	}
}
