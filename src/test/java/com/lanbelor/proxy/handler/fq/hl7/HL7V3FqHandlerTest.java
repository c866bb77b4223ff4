/*
 * Checks that a merge posted to the fq PIX service is acknowledged right away with AA for message
 * merge-1. It then polls for up to 30 seconds until the peer's /pixmanager has received one more
 * message and no Hl7V3Fq order is left in PFW. Finally it checks that the delivered body is that
 * merge.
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
 * The shipped service PIXManagerV3Fq (/SpiritProxy/PIXManagerV3/fq, handler Hl7V3Fq): a merge is
 * acknowledged by the proxy at once, written to the forward queue (table PFW, group Hl7V3Fq) and
 * delivered by the queue to the PIX manager.
 */
public class HL7V3FqHandlerTest
{
	@Test
	public void mergeIsAcknowledgedQueuedAndDelivered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int before = p.peer().received("/pixmanager").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/fq", "urn:hl7-org:v3:PRPA_IN201304UV02", "PRPA_IN201304UV02");

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "merge-1", xpath(r.body, "//v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		// Both conditions are needed: an arrival alone could precede removal of the order, and an
		// empty queue alone could precede the arrival.
		long end = System.currentTimeMillis() + 30000;
		while ((p.peer().received("/pixmanager").size() == before || orders(p) > 0) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		List<ProxyTestServer.Received> got = p.peer().received("/pixmanager");
		assertEquals(before + 1, got.size());
		assertEquals("merge-1", xpath(got.get(before).text(), "/s:Envelope/s:Body/v3:PRPA_IN201304UV02/v3:id/@extension"));
		assertEquals(0, orders(p));
	}

	/**
	 * Counts the rows of the Hl7V3Fq group in PFW; zero means every order was delivered and
	 * dropped.
	 */
	private static int orders(ProxyTestServer p) throws Exception
	{
		try (Connection c = p.db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM PFW WHERE PFW_GROUP = 'Hl7V3Fq'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
