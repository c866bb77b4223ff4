/*
 * Posts a PIX v3 Record Added feed through the XSLT rewriting service. It checks the
 * acknowledgement returned to the caller and the feed as the peer's /pixmanager endpoint received
 * it.
 */
package com.lanbelor.proxy.handler.general;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The XSLT rewriter (handler PixFeedXslt, XSLTXMLContentHandler, of the PIX v3 manager proxy service
 * PIXManagerV3Xslt, /SpiritProxy/PIXManagerV3/xslt): a Record Added feed is rewritten with the
 * stylesheet configured for its SOAP action (xslt/PixFeedUpperCaseNames.xsl) before it reaches the
 * PIX manager, which gets the family name in capitals and everything else unchanged.
 */
public class XSLTXMLContentHandlerTest
{
	@Test
	public void feedIsRewrittenByTheStylesheet() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		// The shared server keeps requests from earlier tests, so the count taken before posting
		// is the index of this test's feed.
		int before = p.peer().received("/pixmanager").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/xslt", "urn:hl7-org:v3:PRPA_IN201301UV02", "PRPA_IN201301UV02");

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		// Exactly one new request must reach the PIX manager, so the rewrite happens in place and
		// does not send an extra message.
		assertEquals(before + 1, p.peer().received("/pixmanager").size());
		String fed = p.peer().received("/pixmanager").get(before).text();
		// Only the family name changes case. The given name and the patient id must match the
		// unrewritten message exactly.
		assertEquals(fed, "MUSTER", xpath(fed, "//v3:PRPA_IN201301UV02//v3:patientPerson/v3:name/v3:family"));
		assertEquals(fed, "Maria", xpath(fed, "//v3:PRPA_IN201301UV02//v3:patientPerson/v3:name/v3:given"));
		assertEquals(fed, "P-4711", xpath(fed, "//v3:PRPA_IN201301UV02//v3:subject1/v3:patient/v3:id/@extension"));
	}
}
