/*
 * sendDocument builds an ITK DistributionEnvelope under whichever SOAP namespace is passed in, so
 * one template serves both the SOAP 1.1 success path and the fault path. The first test posts it
 * as SOAP 1.1 with a SOAPAction header and checks the receiver's answer. It then polls the peer's
 * /itk-ack list, because the acknowledgements arrive later, and sorts them by SOAPAction. The
 * second test posts the envelope as SOAP 1.2 and as plain XML and checks that both are refused
 * with the ITK fault and nothing is forwarded.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The ITK proxy (/EldaZo/ITK, LDIF Proxy-Service-ITK): an ITK SendDocument (SOAP 1.1,
 * DistributionEnvelope asking for a business acknowledgement) goes to the ITK receiver on
 * loopback, whose SimpleMessageResponse is the answer; afterwards the proxy sends the
 * infrastructure and the business acknowledgement to the receivers of code map ITKConfigMap
 * (InfraAckUrl, BusinessAckUrl: the peer's /itk-ack). SOAP 1.2 and plain HTTP get the ITK fault.
 */
public class SITKProxyServiceTest
{
	/**
	 * Placed in the envelope header as trackingid; both acknowledgements must refer back to it.
	 */
	static final String TRACKING_ID = "7D8C1A2B-3E4F-4A5B-8C9D-0E1F2A3B4C5D";

	static String sendDocument(String soapNs)
	{
		// The ackrequested spec is set to true, and the manifest item and the payload share one
		// id.
		return "<soap:Envelope xmlns:soap=\"" + soapNs + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:itk=\"urn:nhs-itk:ns:201005\">"
				+ "<soap:Header><wsa:MessageID>uuid:1D2B6E9A-0C7F-4E0F-9E7B-2B1C7A0D4F11</wsa:MessageID>"
				+ "<wsa:Action>urn:nhs-itk:services:201005:SendDocument-v1-0</wsa:Action><wsa:To>http://127.0.0.1/EldaZo/ITK</wsa:To></soap:Header>"
				+ "<soap:Body><itk:DistributionEnvelope><itk:header service=\"urn:nhs-itk:services:201005:SendDocument-v1-0\" trackingid=\"" + TRACKING_ID + "\">"
				+ "<itk:addresslist><itk:address uri=\"urn:nhs-uk:addressing:ods:RECEIVER\"/></itk:addresslist>"
				+ "<itk:auditIdentity><itk:id uri=\"urn:nhs-uk:addressing:ods:SENDER\"/></itk:auditIdentity>"
				+ "<itk:manifest count=\"1\"><itk:manifestitem id=\"uuid_6F1E2D3C-4B5A-4978-8695-A4B3C2D1E0F9\" mimetype=\"text/plain\"/></itk:manifest>"
				+ "<itk:senderAddress uri=\"urn:nhs-uk:addressing:ods:SENDER\"/>"
				+ "<itk:handlingSpecification><itk:spec key=\"urn:nhs-itk:ns:201005:ackrequested\" value=\"true\"/></itk:handlingSpecification></itk:header>"
				+ "<itk:payloads count=\"1\"><itk:payload id=\"uuid_6F1E2D3C-4B5A-4978-8695-A4B3C2D1E0F9\">A discharge letter.</itk:payload></itk:payloads>"
				+ "</itk:DistributionEnvelope></soap:Body></soap:Envelope>";
	}

	@Test
	public void sendDocumentIsAnsweredAndBothAcknowledgementsAreSent() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/itk", "text/xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<itk:SimpleMessageResponse xmlns:itk=\"urn:nhs-itk:ns:201005\">OK</itk:SimpleMessageResponse></S:Body></S:Envelope>");
		p.peer().answer("/itk-ack", "text/xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body/></S:Envelope>");
		int acksBefore = p.peer().received("/itk-ack").size();
		int sentBefore = p.peer().received("/itk").size();

		// SOAP 1.1 style: a text/xml content type plus a quoted SOAPAction header.
		ProxyTestServer.Reply r = p.call("POST", "/EldaZo/ITK", "text/xml; charset=utf-8", sendDocument("http://schemas.xmlsoap.org/soap/envelope/").getBytes("UTF-8"),
				"SOAPAction", "\"urn:nhs-itk:services:201005:SendDocument-v1-0\"");

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "OK", xpath(r.body, "//*[local-name()='SimpleMessageResponse']"));
		// The answer's Action is the request action with Response appended.
		assertEquals(r.body, "urn:nhs-itk:services:201005:SendDocument-v1-0Response", xpath(r.body, "//*[local-name()='Action']"));
		assertEquals(sentBefore + 1, p.peer().received("/itk").size());

		// both acknowledgements are sent by threads of their own
		List<ProxyTestServer.Received> acks = p.peer().received("/itk-ack");
		// Polls up to 100 times at 100 ms intervals, about ten seconds, until two new
		// acknowledgements have arrived; on timeout the count check below fails.
		for (int i = 0; i < 100 && acks.size() < acksBefore + 2; i++)
		{
			Thread.sleep(100);
			acks = p.peer().received("/itk-ack");
		}
		assertEquals(acksBefore + 2, acks.size());
		String infra = null, business = null;
		// Only acknowledgements after the baseline are examined; if one kind is missing, its
		// variable stays null and the checks below fail.
		for (ProxyTestServer.Received a : acks.subList(acksBefore, acks.size()))
			if (a.header("SOAPAction").contains("SendInfrastructureAck"))
				infra = a.text();
			else if (a.header("SOAPAction").contains("SendBusinessAck"))
				business = a.text();
		assertEquals(infra, "OK", xpath(infra, "//*[local-name()='InfrastructureResponse']/@result"));
		assertEquals(infra, TRACKING_ID, xpath(infra, "//*[local-name()='InfrastructureResponse']/@trackingIdRef"));
		// The business acknowledgement carries the tracking id as the root of the
		// conveyingTransmission id, not as an attribute the way the infrastructure one does.
		assertEquals(business, TRACKING_ID, xpath(business, "//*[local-name()='conveyingTransmission']/*[local-name()='id']/@root"));
		assertEquals(business, "urn:nhs-itk:services:201005:SendBusinessAck-v1-0", xpath(business, "//*[local-name()='header']/@service"));
	}

	@Test
	public void soap12AndPlainHttpGetTheItkFault() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		int forwarded = p.peer().received("/itk").size();

		// A SOAP 1.2 content type with an action parameter, wrapping a SOAP 1.2 envelope.
		ProxyTestServer.Reply soap12 = p.post("/EldaZo/ITK", "application/soap+xml; charset=utf-8; action=\"urn:nhs-itk:services:201005:SendDocument-v1-0\"",
				sendDocument("http://www.w3.org/2003/05/soap-envelope"));
		// A SOAP 1.1 envelope, but sent as application/xml with no SOAPAction header.
		ProxyTestServer.Reply plain = p.post("/EldaZo/ITK", "application/xml", sendDocument("http://schemas.xmlsoap.org/soap/envelope/"));

		for (ProxyTestServer.Reply r : new ProxyTestServer.Reply[] { soap12, plain })
		{
			assertEquals(r.body, 500, r.status);
			// Both refusals share the VersionMismatch fault code and error code 1000; only the
			// faultstring tells them apart.
			assertTrue(r.body, xpath(r.body, "//*[local-name()='Fault']/faultcode").endsWith("VersionMismatch"));
			assertEquals(r.body, "1000", xpath(r.body, "//*[local-name()='ToolkitErrorInfo']/*[local-name()='ErrorCode']"));
		}
		assertTrue(soap12.body, xpath(soap12.body, "//faultstring").contains("NO SOAP 1.1 message"));
		assertTrue(plain.body, xpath(plain.body, "//faultstring").contains("Plain http not supported"));
		// An unchanged count shows that neither refused request reached the ITK receiver.
		assertEquals(forwarded, p.peer().received("/itk").size());
	}
}
