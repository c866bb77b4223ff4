/*
 * Stubs four peer endpoints (the local and ZPI suppliers and the ZPI and local PIX managers),
 * posts one feed and then checks the acknowledgement and the single request each PIX manager stub
 * received. Both supplier answers come from the same stored search result by string replacement.
 * That lets the local record lack a community id while the ZPI record carries C-555. Counts taken
 * before the post pick out this test's requests on the shared peer.
 */
package com.lanbelor.proxy.handler.zpi;

import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * A PIX feed through the ZPI handler (ZpiIntegration of the shipped service PIXManagerV3Zpi,
 * /SpiritProxy/PIXManagerV3/zpi, forward class PIXFeedIntegrationForward): the patient (known to the
 * local index with its social security number, but without community id) is looked up at the
 * central patient index by that number; the proxy sends a Record Added with the ZPI's community id
 * to the ZPI, adds the community id at the local PIX manager (Record Revised) and acknowledges the
 * feed. All peers on loopback.
 */
public class PIXFeedIntegrationForwardTest
{
	/**
	 * Put into the posted feed in place of S-1001 and into both supplier answers, so the lookup at
	 * the ZPI by this number finds the stubbed patient.
	 */
	static final String SSN = "1237010180";

	/**
	 * Wraps a stored message in a SOAP envelope with the anonymous reply address, as a synchronous
	 * answer of a peer.
	 */
	static String answer(String action, String message)
	{
		return soap(action, "http://www.w3.org/2005/08/addressing/anonymous", message);
	}

	@Test
	public void feedIsForwardedToTheZpiWithItsCommunityId() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String found = message("PRPA_IN201306UV02");
		String ack = answer("urn:hl7-org:v3:MCCI_IN000002UV01", message("MCCI_IN000002UV01"));
		// local supplier: the patient with its social security number; ZPI supplier: the same with the community id
		p.peer().answer("/pdqv3", "application/soap+xml; charset=UTF-8", answer("urn:hl7-org:v3:PRPA_IN201306UV02",
				found.replace("<id root=\"2.999.1.2\" extension=\"P-4711\"/>", "<id root=\"2.999.1.2\" extension=\"P-4711\"/><id root=\"2.999.9.9\" extension=\"" + SSN + "\"/>")));
		// The replace matches the id element literally: the ZPI record swaps P-4711 for the
		// community id C-555 and keeps the social security number.
		p.peer().answer("/zpi/pdqv3", "application/soap+xml; charset=UTF-8", answer("urn:hl7-org:v3:PRPA_IN201306UV02",
				found.replace("<id root=\"2.999.1.2\" extension=\"P-4711\"/>", "<id root=\"2.999.4.2\" extension=\"C-555\"/><id root=\"2.999.9.9\" extension=\"" + SSN + "\"/>")));
		// Both PIX managers return the same acknowledgement; only the request bodies they receive
		// are asserted below.
		p.peer().answer("/zpi/pixmanager", "application/soap+xml; charset=UTF-8", ack);
		p.peer().answer("/pixmanager", "application/soap+xml; charset=UTF-8", ack);
		int zpiBefore = p.peer().received("/zpi/pixmanager").size();
		int localBefore = p.peer().received("/pixmanager").size();
		String path = "/SpiritProxy/PIXManagerV3/zpi", action = "urn:hl7-org:v3:PRPA_IN201301UV02";

		// Posted with p.post rather than the post helper, because the stored feed first needs its
		// number replaced; the addressing target is the proxy's own path.
		ProxyTestServer.Reply r = p.post(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"",
				soap(action, p.baseUrl() + path, message("PRPA_IN201301UV02").replace("S-1001", SSN)));

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "feed-1", xpath(r.body, "//v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		List<ProxyTestServer.Received> zpi = p.peer().received("/zpi/pixmanager");
		assertEquals(zpiBefore + 1, zpi.size());
		String added = zpi.get(zpiBefore).text();
		// Several matches come back joined with '|' in document order: the Record Added for the
		// ZPI carries the community id and the number, but not the local id.
		assertEquals(added, "C-555|" + SSN, xpath(added, "//v3:PRPA_IN201301UV02//v3:subject1/v3:patient//v3:id/@extension"));
		List<ProxyTestServer.Received> local = p.peer().received("/pixmanager");
		assertEquals(localBefore + 1, local.size());
		String revised = local.get(localBefore).text();
		// The Record Revised for the local PIX manager holds three ids: C-555 first, then the
		// local id and the number it already had.
		assertEquals(revised, "C-555|P-4711|" + SSN, xpath(revised, "//v3:PRPA_IN201302UV02//v3:subject1/v3:patient//v3:id/@extension"));
	}
}
