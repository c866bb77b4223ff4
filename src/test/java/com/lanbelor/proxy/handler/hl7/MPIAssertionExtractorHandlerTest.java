/*
 * Posts a PIX v3 feed carrying a SAML identity assertion in its WS-Security header. It checks that
 * the feed forwarded to /pixmanager names the assertion's user as data enterer. withAssertion is
 * also used by AuditUserHandlerTest to attach the same kind of assertion.
 */
package com.lanbelor.proxy.handler.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.util.List;

import org.junit.Test;

/**
 * The shipped service PIXManagerV3User (/SpiritProxy/PIXManagerV3/user): Hl7MPIAssertionExtractor
 * adds the user of the feed's SAML assertion as data enterer before the feed reaches the PIX
 * manager.
 */
public class MPIAssertionExtractorHandlerTest
{
	private static final String FEED = "urn:hl7-org:v3:PRPA_IN201301UV02";

	@Test
	public void assertionUserBecomesDataEnterer() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager", "urn:hl7-org:v3:MCCI_IN000002UV01", "MCCI_IN000002UV01");
		// Requests from earlier tests stay recorded, so this count is the index of the feed sent
		// here.
		int before = p.peer().received("/pixmanager").size();

		ProxyTestServer.Reply r = p.post("/SpiritProxy/PIXManagerV3/user", "application/soap+xml; charset=UTF-8; action=\"" + FEED + "\"",
				withAssertion(soap(FEED, p.baseUrl() + "/SpiritProxy/PIXManagerV3/user", message("PRPA_IN201301UV02"))));

		assertEquals(r.body, "AA", xpath(r.body, "//v3:acknowledgement/v3:typeCode/@code"));
		List<ProxyTestServer.Received> got = p.peer().received("/pixmanager");
		assertEquals(before + 1, got.size());
		// Expected extension: the literal NOSPProvidedID, then the assertion subject with the XUA
		// server configuration's issue URI in angle brackets, then the person's name. A change to
		// that configuration therefore changes the expected value as well.
		assertEquals(got.get(before).text(), "NOSPProvidedID<dr.who@" + ServerXUAConfiguration.getInstance().getIssue_uri() + ">Dr. Who",
				xpath(got.get(before).text(), "//v3:controlActProcess/v3:dataEnterer/v3:assignedPerson/v3:id/@extension"));
	}

	/** @return the envelope with an identity assertion of Dr. Who in its WS-Security header */
	static String withAssertion(String envelope) throws Exception
	{
		String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "doctor", "TREATMENT"));
		// The security element is inserted just before the closing s:Header tag, so the envelope
		// must use that prefix and have a header. Otherwise replace finds nothing and returns the
		// envelope unchanged.
		return envelope.replace("</s:Header>",
				"<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion + "</wsse:Security></s:Header>");
	}
}
