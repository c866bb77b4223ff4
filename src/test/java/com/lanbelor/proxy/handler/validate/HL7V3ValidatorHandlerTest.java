/*
 * Posts a patient feed through the proxy's HL7 v3 checking service and watches the PIX manager
 * peer. A valid feed must be acknowledged AA and forwarded, with the local identifier rewritten.
 * The same feed without a family name must be answered AE with the rule code and not forwarded.
 * The peer is not cleared, so forward counts are taken relative to a starting count.
 */
package com.lanbelor.proxy.handler.validate;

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
 * The HL7 v3 checks of the shipped service PIXManagerV3Check (/SpiritProxy/PIXManagerV3/check):
 * Hl7V3GeneralValidation (content filter chains), Hl7V3Validator (XPath rules of
 * v3validation/RecordAdded.xml) and Hl7V3XmlContent (xmlTool/RecordAddedUpdater.xml). A valid feed
 * reaches the PIX manager with the local identifier named HOSP; a feed without family name is
 * answered with the rule's error and not forwarded.
 */
public class HL7V3ValidatorHandlerTest
{
	private static final String FEED = "urn:hl7-org:v3:PRPA_IN201301UV02";

	@Test
	public void feedIsCheckedAndRewritten() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		// The peer is shared and not cleared here, so the count before posting is the baseline.
		int before = p.peer().received("/pixmanager").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/check", FEED, "PRPA_IN201301UV02");

		assertEquals(r.body, "AA", xpath(r.body, "//v3:acknowledgement/v3:typeCode/@code"));
		List<ProxyTestServer.Received> got = p.peer().received("/pixmanager");
		assertEquals(before + 1, got.size());
		// The forwarded copy is read at index before, which is this test's first forward.
		assertEquals("HOSP", xpath(got.get(before).text(), "//v3:subject1/v3:patient/v3:id[@root='2.999.1.2']/@assigningAuthorityName"));

		// If the family element is written differently in the template, nothing is removed, and
		// the AE assertion fails.
		String noFamily = message("PRPA_IN201301UV02").replace("<family>Muster</family>", "");
		r = p.post("/SpiritProxy/PIXManagerV3/check", "application/soap+xml; charset=UTF-8; action=\"" + FEED + "\"",
				soap(FEED, p.baseUrl() + "/SpiritProxy/PIXManagerV3/check", noFamily));

		assertEquals(r.body, "AE", xpath(r.body, "//v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "V3VAL-2", xpath(r.body, "//v3:acknowledgementDetail/v3:code/@code"));
		// The count is unchanged from after the first post, so the invalid feed was not forwarded.
		assertEquals(before + 1, p.peer().received("/pixmanager").size());
	}
}
