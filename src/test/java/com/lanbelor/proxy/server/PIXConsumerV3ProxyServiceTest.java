/*
 * Sets an MCCI acknowledgement as the peer's /pixconsumer answer and posts an update notification
 * through the proxy. It checks the proxy's SOAP answer and the request that the peer recorded
 * last.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The PIX v3 consumer proxy (/SpiritProxy/PIXConsumerV3, LDIF Proxy-Service-PIXConsumerV3): a PIX
 * update notification (ITI-46, PRPA_IN201302UV02) goes to the PIX consumer on loopback, whose
 * acknowledgement (MCCI_IN000002UV01) is the answer.
 */
public class PIXConsumerV3ProxyServiceTest
{
	@Test
	public void updateNotificationIsAcknowledged() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixconsumer", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXConsumerV3", "urn:hl7-org:v3:PRPA_IN201302UV02", "PRPA_IN201302UV02");

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "urn:hl7-org:v3:MCCI_IN000002UV01", xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		assertEquals(r.body, "AA", xpath(r.body, "/s:Envelope/s:Body/v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		// The last recorded request is the one just forwarded; the expected Maria|Anna shows that
		// both given names of the posted patient arrived.
		java.util.List<ProxyTestServer.Received> got = p.peer().received("/pixconsumer");
		assertEquals("Maria|Anna", xpath(got.get(got.size() - 1).text(), "//v3:PRPA_IN201302UV02//v3:patientPerson/v3:name/v3:given"));
	}
}
