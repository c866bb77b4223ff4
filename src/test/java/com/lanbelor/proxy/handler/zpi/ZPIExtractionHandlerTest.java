/*
 * Makes two posts against one stubbed PIX manager acknowledgement. The revision through
 * zpi-extract is judged by what the stub received. The feed through zpi-fake is judged by the
 * proxy's own reply and by the stub receiving nothing more. The single count taken before the
 * first post serves both checks.
 */
package com.lanbelor.proxy.handler.zpi;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * Feeds prepared for and answered in place of the PIX manager: ZPIExtractionHandler
 * (/SpiritProxy/PIXManagerV3/zpi-extract) marks a revision REQUERY, drops its ZPI community id and
 * adds the placeholder community id (update mode N) before it reaches the PIX manager on loopback;
 * ZPIFakeHandler (/SpiritProxy/PIXManagerV3/zpi-fake) acknowledges a feed itself.
 */
public class ZPIExtractionHandlerTest
{
	@Test
	public void revisionLosesItsCommunityIdAndFakeAcknowledgesFeeds() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		int before = p.peer().received("/pixmanager").size();
		String path = "/SpiritProxy/PIXManagerV3/zpi-extract", action = "urn:hl7-org:v3:PRPA_IN201302UV02";
		// Adds the community id C-555 next to the local id, which is what the extract handler has
		// to remove before forwarding.
		String revision = message("PRPA_IN201302UV02").replace("<id root=\"2.999.1.2\" extension=\"P-4711\"/>",
				"<id root=\"2.999.1.2\" extension=\"P-4711\"/><id root=\"2.999.4.2\" extension=\"C-555\"/>");

		ProxyTestServer.Reply r = p.post(path, "application/soap+xml; charset=UTF-8; action=\"" + action + "\"", soap(action, p.baseUrl() + path, revision));

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(before + 1, p.peer().received("/pixmanager").size());
		String sent = p.peer().received("/pixmanager").get(before).text();
		assertEquals(sent, "REQUERY", xpath(sent, "//v3:controlActProcess/v3:reasonCode/@code"));
		// Two ids remain, the local one and the placeholder; C-555 is no longer among them.
		assertEquals(sent, "P-4711|DO_NOT_CHANGE_THIS_ID", xpath(sent, "//v3:subject1/v3:patient/v3:id/@extension"));
		// The placeholder sits under the same root as the removed community id and carries update
		// mode N.
		assertEquals(sent, "N", xpath(sent, "//v3:subject1/v3:patient/v3:id[@root='2.999.4.2']/@updateMode"));

		// The post helper sends the stored feed unchanged to the fake handler.
		r = post(p, "/SpiritProxy/PIXManagerV3/zpi-fake", "urn:hl7-org:v3:PRPA_IN201301UV02", "PRPA_IN201301UV02");

		assertEquals(r.body, "AA", xpath(r.body, "//v3:MCCI_IN000002UV01/v3:acknowledgement/v3:typeCode/@code"));
		// The acknowledgement refers to the posted feed's message id.
		assertEquals(r.body, "feed-1", xpath(r.body, "//v3:acknowledgement/v3:targetMessage/v3:id/@extension"));
		// Still before + 1: the fake handler answered on its own and sent nothing on to the PIX
		// manager.
		assertEquals(before + 1, p.peer().received("/pixmanager").size());
	}
}
