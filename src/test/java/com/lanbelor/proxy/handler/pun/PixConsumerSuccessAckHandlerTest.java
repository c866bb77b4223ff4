/*
 * Has the PIX consumer peer answer, then posts an update notification to the acknowledging path.
 * The reply must be an AA acknowledgement targeting message id revise-1. It must not be the
 * consumer's own answer, and the consumer must get no request.
 */
package com.lanbelor.proxy.handler.pun;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The shipped service PIXConsumerV3Ack (/SpiritProxy/PIXConsumerV3/ack): the handler PixConsumerAck
 * acknowledges a PIX update notification itself; the PIX consumer is not asked.
 */
public class PixConsumerSuccessAckHandlerTest
{
	@Test
	public void notificationIsAcknowledgedByTheProxy() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The consumer is given an answer so that any request reaching it would be served and
		// counted.
		answer(p, "/pixconsumer", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int before = p.peer().received("/pixconsumer").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXConsumerV3/ack", "urn:hl7-org:v3:PRPA_IN201302UV02", "PRPA_IN201302UV02");

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "revise-1", xpath(r.body, "//v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		// the proxy's own answer (the consumer's acknowledgement has the id ack-1)
		assertEquals(r.body, "", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:id[@extension='ack-1']/@root"));
		// An unchanged count shows the notification was not passed on.
		assertEquals(before, p.peer().received("/pixconsumer").size());
	}
}
