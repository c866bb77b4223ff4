/*
 * Posts a patient feed without a birth date to the proxy's validating PIX service. The test
 * expects an error acknowledgement naming rule PIXFEED-3 and checks that the PIX manager peer
 * received nothing new, counting from the number received before.
 */
package com.lanbelor.proxy.handler.validate;

import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The validation handler PixFeedValidation (XPathRqValidatorHandler, rules
 * validation/PixFeedValidation.xml) of the PIX v3 manager proxy service PIXManagerV3Validate
 * (/SpiritProxy/PIXManagerV3/validate): a patient feed without birth date breaks rule PIXFEED-3 and
 * is answered with an error acknowledgement naming the rule; it does not reach the PIX manager.
 */
public class XPathRqValidatorHandlerTest
{
	@Test
	public void feedBreakingARuleIsRejected() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Counts forwards relative to earlier traffic, since the peer is shared and not cleared.
		int before = p.peer().received("/pixmanager").size();
		String action = "urn:hl7-org:v3:PRPA_IN201301UV02";
		String path = "/SpiritProxy/PIXManagerV3/validate";

		// The birth date is removed by exact text match; if the template's birthTime differs, the
		// feed stays valid and the assertions fail.
		ProxyTestServer.Reply r = p.post(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"",
				soap(action, p.baseUrl() + path, message("PRPA_IN201301UV02").replace("<birthTime value=\"19630804\"/>", "")));

		assertEquals(r.body, "AE", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "PIXFEED-3", xpath(r.body, "//v3:acknowledgementDetail/v3:code/@code"));
		assertTrue(r.body, xpath(r.body, "//v3:acknowledgementDetail/v3:text").startsWith("patient without birth date"));
		// The rejected feed never reached the PIX manager.
		assertEquals(before, p.peer().received("/pixmanager").size());
	}
}
