/*
 * Runs two exchanges in sequence on the shared peer: a feed through zpi-direct, then a PIX query
 * through zpi-split. The stubs are set again between them, because the ZPI's PIX manager path
 * first answers an acknowledgement and then a query response. The one count taken at the start
 * lets the last assertion see both ZPI requests.
 */
package com.lanbelor.proxy.handler.zpi;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The other ZPI handlers of the shipped configuration: ZPIHandler (service PIXManagerV3ZpiDirect,
 * /SpiritProxy/PIXManagerV3/zpi-direct) sends a feed addressed to the ZPI, with its regional and
 * local identifiers, to the ZPI's PIX manager as Record Added and answers the ZPI's acknowledgement;
 * the per-transaction handlers (/SpiritProxy/PIXManagerV3/zpi-split, ZPIPIXQueryIntegrationHandler)
 * repeat a PIX query the local PIX manager can't answer at the ZPI. All peers on loopback.
 */
public class ZPIHandlerTest
{
	@Test
	public void feedGoesToTheZpiAndUnknownPixQueryIsAskedThere() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/zpi/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int zpiBefore = p.peer().received("/zpi/pixmanager").size();
		String path = "/SpiritProxy/PIXManagerV3/zpi-direct", action = "urn:hl7-org:v3:PRPA_IN201301UV02";
		// Readdresses the feed to the ZPI's receiver device and adds the regional id R-900 before
		// the local id; both replacements must match the stored text literally.
		String feed = message("PRPA_IN201301UV02").replace("<id root=\"2.999.1.5.1\"/>", "<id root=\"2.999.4.5.1\"/>")
				.replace("<id root=\"2.999.1.2\" extension=\"P-4711\"/>", "<id root=\"2.999.4.1\" extension=\"R-900\"/><id root=\"2.999.1.2\" extension=\"P-4711\"/>");

		ProxyTestServer.Reply r = p.post(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"", soap(action, p.baseUrl() + path, feed));

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		List<ProxyTestServer.Received> zpi = p.peer().received("/zpi/pixmanager");
		assertEquals(zpiBefore + 1, zpi.size());
		String added = zpi.get(zpiBefore).text();
		// The Record Added keeps both ids in the order of the feed.
		assertEquals(added, "R-900|P-4711", xpath(added, "//v3:PRPA_IN201301UV02//v3:subject1/v3:patient//v3:id/@extension"));
		// The receiver device of the feed reaches the ZPI unchanged.
		assertEquals(added, "2.999.4.5.1", xpath(added, "//v3:PRPA_IN201301UV02/v3:receiver/v3:device/v3:id/@root"));

		// From here on the local stub reports the patient as not found and the ZPI stub answers
		// the query with a hit.
		answer(p, "/pixmanager", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02_notFound");
		answer(p, "/zpi/pixmanager", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02");

		r = post(p, "/SpiritProxy/PIXManagerV3/zpi-split", "urn:hl7-org:v3:PRPA_IN201309UV02", "PRPA_IN201309UV02");

		// These ids are the ZPI stub's result, so the answer came from the ZPI and not from the
		// local not-found.
		assertEquals(r.body, "P-4711|S-1001", xpath(r.body, "//v3:PRPA_IN201310UV02//v3:subject1/v3:patient/v3:id/@extension"));
		// Two ZPI requests in all: the Record Added and the repeated query.
		assertEquals(zpiBefore + 2, p.peer().received("/zpi/pixmanager").size());
	}
}
