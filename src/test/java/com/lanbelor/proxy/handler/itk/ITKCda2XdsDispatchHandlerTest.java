/*
 * Posts several ITK messages to the proxy's ITK endpoint through post, which wraps a payload with
 * itk into a SOAP 1.1 distribution envelope and sends the matching SOAPAction header. The peer's
 * repository and itk-ack paths are scripted. The counts on /repository and /itk taken before the
 * first post are compared at the end to show which messages were sent on.
 */
package com.lanbelor.proxy.handler.itk;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.server.XdsMessages;

import java.util.List;

import org.junit.Test;

/**
 * The ITK receiver of the shipped configuration (/EldaZo/ITK/xds, LDIF Proxy-Service-ITK cn=70):
 * ITKBaseValidationHandler checks a SendCDADocument-v2-0, ITKCda2XdsDispatchHandler submits its CDA
 * as ProvideAndRegisterDocumentSet-b to the repository on loopback and the caller gets the ITK
 * success response; an infrastructure acknowledgement is answered by ITKAckHandler, a SendDocument
 * by ITK2XdsDispatchExtHandler, neither is sent on; a wrong wsa:To is refused with the ITK fault.
 */
public class ITKCda2XdsDispatchHandlerTest
{
	static String itk(String service, String to, String profile, String payload)
	{
		// service fills both wsa:Action and the header's service attribute, to becomes wsa:To, and
		// profile becomes the manifest item's profileid. The manifest item and the payload share
		// one id, and payload is inserted unescaped, so it must be XML text.
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:itk=\"urn:nhs-itk:ns:201005\">"
				+ "<soap:Header><wsa:MessageID>uuid:2E8C1A2B-3E4F-4A5B-8C9D-0E1F2A3B4C5D</wsa:MessageID><wsa:Action>urn:nhs-itk:services:201005:" + service
				+ "</wsa:Action><wsa:To>" + to + "</wsa:To></soap:Header><soap:Body><itk:DistributionEnvelope>"
				+ "<itk:header service=\"urn:nhs-itk:services:201005:" + service + "\" trackingid=\"7D8C1A2B-3E4F-4A5B-8C9D-0E1F2A3B4C5E\">"
				+ "<itk:addresslist><itk:address uri=\"urn:nhs-uk:addressing:ods:EldaZo\"/></itk:addresslist>"
				+ "<itk:auditIdentity><itk:id uri=\"urn:nhs-uk:addressing:ods:ITKSender\"/></itk:auditIdentity>"
				+ "<itk:manifest count=\"1\"><itk:manifestitem id=\"uuid_6F1E2D3C-4B5A-4978-8695-A4B3C2D1E0F9\" mimetype=\"text/xml\" profileid=\"" + profile + "\"/></itk:manifest>"
				+ "<itk:senderAddress uri=\"urn:nhs-uk:addressing:ods:ITKSender\"/></itk:header>"
				+ "<itk:payloads count=\"1\"><itk:payload id=\"uuid_6F1E2D3C-4B5A-4978-8695-A4B3C2D1E0F9\">" + payload + "</itk:payload></itk:payloads>"
				+ "</itk:DistributionEnvelope></soap:Body></soap:Envelope>";
	}

	static ProxyTestServer.Reply post(ProxyTestServer p, String service, String to, String profile, String payload) throws Exception
	{
		// The SOAPAction header value is quoted, the form SOAP 1.1 uses for that header.
		return p.call("POST", "/EldaZo/ITK/xds", "text/xml; charset=utf-8", itk(service, to, profile, payload).getBytes("UTF-8"),
				"SOAPAction", "\"urn:nhs-itk:services:201005:" + service + "\"");
	}

	@Test
	public void cdaIsSubmittedToTheRepositoryAndAcksAnsweredByTheProxy() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/repository", XdsMessages.SOAP12, XdsMessages.registryAnswer("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"));
		p.peer().answer("/itk-ack", "text/xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body/></S:Envelope>");
		// Because received returns everything recorded so far, before is also the index the new
		// submission will have in the repository list.
		int before = p.peer().received("/repository").size(), forwarded = p.peer().received("/itk").size();
		String to = p.baseUrl() + "/EldaZo/ITK/xds", cda = "urn:nhs-en:profile:SendCDADocument-v2-0";

		ProxyTestServer.Reply r = post(p, "SendCDADocument-v2-0", to, cda, XdsMessages.cda("2.999.7.9.1", "10164-2", "Anamnese", "Discharged in good health."));

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "OK", xpath(r.body, "//*[local-name()='SimpleMessageResponse']"));
		List<ProxyTestServer.Received> rep = p.peer().received("/repository");
		assertEquals(before + 1, rep.size());
		String pnr = rep.get(before).text();
		assertTrue(pnr, pnr.contains("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"));
		// The CDA's patient must appear as an XDS patient id, with & escaped as &amp; in the XML.
		assertTrue(pnr, pnr.contains("4711^^^&amp;2.999.1.1&amp;ISO"));
		assertTrue(pnr, pnr.contains("Discharged in good health."));

		String doc = "urn:nhs-en:profile:SendDocument-v1-0";
		// Both services must be answered with the same simple OK. The count at the end shows
		// neither caused a repository submission.
		for (String service : new String[] { "SendInfrastructureAck-v1-0", "SendDocument-v1-0" })
		{
			r = post(p, service, to, doc, "A letter.");
			assertEquals(r.body, "OK", xpath(r.body, "//*[local-name()='SimpleMessageResponse']"));
		}
		// The same message, but wsa:To names another path. The proxy answers 500 with a fault
		// whose faultstring starts with invalidToElement.
		r = post(p, "SendDocument-v1-0", p.baseUrl() + "/Elsewhere", doc, "A letter.");
		assertEquals(r.body, 500, r.status);
		assertTrue(r.body, xpath(r.body, "//faultstring").startsWith("invalidToElement"));
		assertEquals(before + 1, p.peer().received("/repository").size());
		// The /itk count is unchanged, so none of the posts was forwarded to the peer's itk path.
		assertEquals(forwarded, p.peer().received("/itk").size());
	}
}
