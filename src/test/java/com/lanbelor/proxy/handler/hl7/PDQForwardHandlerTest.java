/*
 * Runs the forwarding proxy end to end through the shared ProxyTestServer. Each test scripts
 * canned answers on the peer's destination paths, posts an HL7 v3 query through the proxy and
 * checks both the returned body and the number of requests each destination received. Counts are
 * read before the post and compared after it, because the peer is shared and keeps the requests of
 * other tests. The middle test swaps a destination in the LDAP configuration and reloads. It
 * restores the shipped value in a finally block, so later tests see the original configuration.
 */
package com.lanbelor.proxy.handler.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * PDQ and PIX queries tried against several destinations (handlers PdqForward and PixQForward of
 * the shipped services PDQV3Forward and PIXManagerV3Forward, each with two destinations on
 * loopback): the next destination is asked while the answer finds no patient (PDQ) or reports the
 * patient unknown, 204 (PIX); the first other answer goes back.
 */
public class PDQForwardHandlerTest
{
	@Test
	public void pdqQueryGoesOnUntilPatientsAreFound() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pdqv3-a", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02_empty");
		answer(p, "/pdqv3-b", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02");
		// The counts are baselines, not absolute values: a difference of one on each path proves
		// that this single query reached both destinations.
		int a = p.peer().received("/pdqv3-a").size(), b = p.peer().received("/pdqv3-b").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PDQV3/forward", "urn:hl7-org:v3:PRPA_IN201305UV02", "PRPA_IN201305UV02");

		// OK together with P-4711 is expected from the full fixture scripted on the second
		// destination, so the first, empty answer was not returned.
		assertEquals(r.body, "OK", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
		assertEquals(r.body, "P-4711", xpath(r.body, "//v3:PRPA_IN201306UV02//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(a + 1, p.peer().received("/pdqv3-a").size());
		assertEquals(b + 1, p.peer().received("/pdqv3-b").size());
	}

	@Test
	public void emptyAnswerKeptWhenLastDestinationIsDown() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String dn = "cn=1,ou=Proxy-Service-PDQV3,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit", shipped = "SimpleDestination=$PEER_URL/pdqv3-a,$PEER_URL/pdqv3-b";
		int closed;
		// Binding port 0 on loopback lets the operating system pick a free port. Closing the
		// socket right away leaves a port that nothing listens on, so a connection to it is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closed = s.getLocalPort();
		}
		// the second destination refuses the connection: an error of ignoreErrors (.*ConnectException.*)
		String down = "SimpleDestination=$PEER_URL/pdqv3-a,http://127.0.0.1:" + closed + "/pdqv3-b";
		// One modify request deletes the exact shipped value and adds the replacement. The shipped
		// text must match the stored cfgElement value exactly for the DELETE to apply.
		p.ldap().modify(dn, new Modification(ModificationType.DELETE, "cfgElement", shipped), new Modification(ModificationType.ADD, "cfgElement", down));
		try
		{
			// The changed destination list only takes effect after the proxy rereads its
			// configuration.
			p.reload();
			answer(p, "/pdqv3-a", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02_empty");
			int a = p.peer().received("/pdqv3-a").size();

			ProxyTestServer.Reply r = post(p, "/SpiritProxy/PDQV3/forward", "urn:hl7-org:v3:PRPA_IN201305UV02", "PRPA_IN201305UV02");

			// the first destination's answer (no patient) goes back
			assertEquals(r.body, "NF", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
			assertEquals(a + 1, p.peer().received("/pdqv3-a").size());
		} finally
		{
			// Puts the shipped value back and reloads even when an assertion above failed, since
			// the LDAP data and the proxy are shared with every other test.
			p.ldap().modify(dn, new Modification(ModificationType.DELETE, "cfgElement", down), new Modification(ModificationType.ADD, "cfgElement", shipped));
			p.reload();
		}
	}

	@Test
	public void pixQueryGoesOnWhilePatientIsUnknown() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pixmanager-a", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02_notFound");
		answer(p, "/pixmanager-b", "urn:hl7-org:v3:PRPA_IN201310UV02", "PRPA_IN201310UV02");
		int a = p.peer().received("/pixmanager-a").size();

		ProxyTestServer.Reply r = post(p, "/SpiritProxy/PIXManagerV3/forward", "urn:hl7-org:v3:PRPA_IN201309UV02", "PRPA_IN201309UV02");

		// The first destination was scripted with the not-found fixture, so AA and these
		// identifiers can only come from the second destination's answer.
		assertEquals(r.body, "AA", xpath(r.body, "//v3:PRPA_IN201310UV02/v3:acknowledgement/v3:typeCode/@code"));
		assertEquals(r.body, "P-4711|S-1001", xpath(r.body, "//v3:PRPA_IN201310UV02//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(a + 1, p.peer().received("/pixmanager-a").size());
	}
}
