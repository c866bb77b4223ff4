/*
 * Builds a supplier answer with two patients from one fixture, scripts it on the peer and posts a
 * PDQ query through the proxy's intercept endpoint, which must pass on only the patient of the
 * original domain.
 */
package com.lanbelor.proxy.handler.intercept;

import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * PDQ v3 answers filtered by SPath rules (/SpiritProxy/PDQV3/intercept, LDIF Proxy-Service-PDQV3
 * cn=20, code maps FindPatientsIntercept_*): of the supplier's two patients only the one with an
 * identifier of domain 2.999.1.2 reaches the caller.
 */
public class FindPatientsInterceptHandlerTest
{
	private static final String RSP = "urn:hl7-org:v3:PRPA_IN201306UV02";

	@Test
	public void patientsOfOtherDomainsRemoved() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String one = message("PRPA_IN201306UV02");
		// s is where the first subject element starts and e is the index just past its end.
		// Copying that slice with the identifier moved to another domain and inserting it at e
		// gives two consecutive subjects.
		int s = one.indexOf("<subject typeCode=\"SUBJ\">"), e = one.indexOf("</subject>") + "</subject>".length();
		String other = one.substring(s, e).replace("root=\"2.999.1.2\" extension=\"P-4711\"", "root=\"2.999.9.9\" extension=\"X-1\"");
		p.peer().answer("/pdqv3", "application/soap+xml; charset=UTF-8; action=\"" + RSP + "\"",
				soap(RSP, "http://www.w3.org/2005/08/addressing/anonymous", one.substring(0, e) + other + one.substring(e)));

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PDQV3/intercept", "urn:hl7-org:v3:PRPA_IN201305UV02", "PRPA_IN201305UV02");

		assertEquals(r.toString(), 200, r.status);
		// The expected value is the original subject's identifier alone, so the copy with the
		// other domain must have been dropped.
		assertEquals(r.body, "P-4711", xpath(r.body, "//v3:controlActProcess/v3:subject//v3:patient/v3:id/@extension"));
	}
}
