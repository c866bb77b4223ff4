/*
 * Points the audit repository client at a UDP socket on loopback and posts a PDQ v3 query that
 * carries a SAML assertion. It then reads the one syslog datagram the proxy sends to check the
 * ATNA audit it contains. The client configuration is a shared singleton, so its host and port are
 * saved first and restored in finally for later tests.
 */
package com.lanbelor.proxy.handler.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.proxy.ProxyTestServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The shipped service PDQV3Audit (/SpiritProxy/PDQV3/audit): after the supplier's answer
 * Hl7AuditUser sends the ATNA audit of the query (ITI-47) to the audit repository, here a syslog
 * receiver on loopback, with the user of the query's SAML assertion as user name.
 */
public class AuditUserHandlerTest
{
	private static final String PDQ = "urn:hl7-org:v3:PRPA_IN201305UV02";

	@Test
	public void queryIsAuditedWithTheAssertionUser() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pdqv3", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02");
		AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance();
		String host = conf.getHost();
		int port = conf.getPort();
		// Port 0 lets the system choose a free port. The 10 second timeout makes receive throw
		// instead of blocking forever when no audit arrives.
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			syslog.setSoTimeout(10000);
			conf.setHost("127.0.0.1");
			conf.setPort(syslog.getLocalPort());

			ProxyTestServer.Reply r = p.post("/SpiritProxy/PDQV3/audit", "application/soap+xml; charset=UTF-8; action=\"" + PDQ + "\"",
					MPIAssertionExtractorHandlerTest.withAssertion(soap(PDQ, p.baseUrl() + "/SpiritProxy/PDQV3/audit", message("PRPA_IN201305UV02"))));

			assertEquals(r.body, "P-4711", xpath(r.body, "//v3:subject1/v3:patient/v3:id/@extension"));
			// 65536 bytes covers the largest possible UDP payload, so a single audit datagram is
			// never cut short.
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			syslog.receive(packet);
			String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// The datagram starts with a syslog header, and cutting at the first AuditMessage tag
			// leaves parseable XML. If no such tag exists, indexOf gives -1 and substring throws.
			String audit = msg.substring(msg.indexOf("<AuditMessage"));
			assertEquals(audit, "ITI-47", xpath(audit, "/AuditMessage/EventIdentification/EventTypeCode/@csd-code"));
			assertEquals(audit, "EldaZo", xpath(audit, "/AuditMessage/AuditSourceIdentification/@AuditSourceID"));
			// The requester's user name only has to contain the assertion subject with its opening
			// angle bracket, not match a whole value.
			assertTrue(audit, xpath(audit, "/AuditMessage/ActiveParticipant[@UserIsRequestor='true']/@UserName").contains("<dr.who@"));
		}
		finally
		{
			conf.setHost(host);
			conf.setPort(port);
		}
	}
}
