/*
 * Checks that a feed posted to the queue PIX service is acknowledged by the proxy itself, as AA
 * for feed-1 from device 2.999.1.5.1. It then waits up to 30 seconds, polling every 200 ms, until
 * the peer's /pixmanager has one new message and the PixFeed group in PFW is empty. The delivered
 * message must carry patient P-4711. The baseline count taken before the post lets the check
 * ignore earlier deliveries to the shared peer.
 */
package com.lanbelor.proxy.handler.fq.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

/**
 * PIX feed queueing (handler PixFeedFq of the shipped service PIXManagerV3Queue,
 * /SpiritProxy/PIXManagerV3/queue): the feed is written to the forward queue (table PFW, group
 * PixFeed) and acknowledged by the proxy at once; the queue running in the proxy then sends it to
 * the PIX manager on loopback (FQ_DIRECT) and drops the order once the manager accepted it.
 */
public class Hl7V3FeedFqHandlerTest
{
	@Test
	public void feedIsAcknowledgedQueuedAndDelivered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int before = p.peer().received("/pixmanager").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/queue", "urn:hl7-org:v3:PRPA_IN201301UV02", "PRPA_IN201301UV02");

		// the proxy's own acceptance: sent by the receiver of the feed, for message feed-1
		assertEquals(r.body, "urn:hl7-org:v3:MCCI_IN000002UV01", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "feed-1", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		assertEquals(r.body, "2.999.1.5.1", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:sender/v3:device/v3:id/@root"));

		// Loops while either the message has not yet arrived or its order is still queued, so both
		// delivery and removal are awaited.
		long end = System.currentTimeMillis() + 30000;
		while ((p.peer().received("/pixmanager").size() == before || orders(p) > 0) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		List<ProxyTestServer.Received> got = p.peer().received("/pixmanager");
		assertEquals(before + 1, got.size());
		// The // step finds the patient id anywhere inside the forwarded feed body.
		assertEquals("P-4711", xpath(got.get(before).text(), "/s:Envelope/s:Body/v3:PRPA_IN201301UV02//v3:patient/v3:id/@extension"));
		assertEquals(0, orders(p));
	}

	/**
	 * Counts PixFeed rows in PFW; zero once the manager has accepted the feed.
	 */
	private static int orders(ProxyTestServer p) throws Exception
	{
		try (Connection c = p.db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM PFW WHERE PFW_GROUP = 'PixFeed'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
