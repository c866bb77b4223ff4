/*
 * Checks the XCPD responding gateway at /EldaZo/XCPD with a peer at /xcpd. It uses the
 * Hl7V3TestMessages helpers to register canned HL7 v3 answers, post requests and read the reply by
 * XPath. In one test the peer answers normally. In the other it fails with HTTP 500, and the test
 * checks the error answer the proxy builds itself.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The XCPD responding gateway (/EldaZo/XCPD, LDIF Proxy-Service-XCPD cn=0): a Cross Gateway Patient
 * Discovery request (ITI-55) goes to the gateway on loopback and its PRPA_IN201306UV02 comes back;
 * when the gateway fails, the proxy builds the error answer itself (HL7V3Util.createXCPDRsp).
 */
public class SXCPDRspGwProxyServiceTest
{
	private static final String PATH = "/EldaZo/XCPD";
	private static final String ACTION = "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery";
	/**
	 * The request action with the response's message type in place of the request's; both the
	 * forwarded answer and the error answer must carry it.
	 */
	private static final String RSP_ACTION = "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery";

	@Test
	public void patientDiscoveryIsForwarded() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/xcpd", RSP_ACTION, "PRPA_IN201306UV02");

		ProxyTestServer.Reply r = post(p, PATH, ACTION, "PRPA_IN201305UV02");

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, RSP_ACTION, xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		// The patient id comes from the peer's canned message, which shows that the peer's body
		// reached the caller.
		assertEquals(r.body, "P-4711", xpath(r.body, "//v3:PRPA_IN201306UV02//v3:subject1/v3:patient/v3:id/@extension"));
	}

	@Test
	public void failingGatewayGivesAnErrorAnswer() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/xcpd", ex -> {
			// A 500 with no body is the gateway failure.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});

		ProxyTestServer.Reply r = post(p, PATH, ACTION, "PRPA_IN201305UV02");

		// There is no status check; only the answer's content is asserted, whatever HTTP status
		// carries it.
		assertEquals(r.body, RSP_ACTION, xpath(r.body, "/s:Envelope/s:Header/a:Action"));
		// AE is expected both as the acknowledgement type code and, below, as the query response
		// code.
		assertEquals(r.body, "AE", xpath(r.body, "//v3:PRPA_IN201306UV02/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "pdq-1", xpath(r.body, "//v3:PRPA_IN201306UV02/v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		assertEquals(r.body, "AE", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
		assertEquals(r.body, "pdq-q1", xpath(r.body, "//v3:queryAck/v3:queryId/@extension"));
		assertEquals(r.body, "2.999.1.5.1", xpath(r.body, "//v3:PRPA_IN201306UV02/v3:sender/v3:device/v3:id/@root"));
	}
}
