/*
 * Points the audit client's shared configuration at a UDP socket on loopback, posts the same
 * stored query twice, once answered by the registry and once failed with 404, and reads one
 * datagram per post. The old host and port are saved first and restored in finally so later tests
 * reach their configured repository.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.server.SXRegProxyServiceTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The audit handler XdsAudit (XdsAuditHandler) of the registry proxy service RegistryAudit
 * (/EldaZo/registry/audit): after the registry's answer to a stored query the proxy sends an ATNA
 * audit message (ITI-18, as registry) as RFC 5424 syslog message to the audit repository, here a
 * syslog receiver on loopback; a query the registry fails is audited too.
 */
public class XdsAuditHandlerTest
{
	@Test
	public void storedQueryIsAuditedToTheSyslogReceiver() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList/></query:AdhocQueryResponse></env:Body></env:Envelope>");
		// Singleton configuration, so these changes affect every audit the proxy sends until
		// restored.
		AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance();
		String host = conf.getHost();
		int port = conf.getPort();
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			// Without an audit, receive throws after 10 s and the test fails instead of hanging.
			syslog.setSoTimeout(10000);
			conf.setHost("127.0.0.1");
			conf.setPort(syslog.getLocalPort());

			ProxyTestServer.Reply r = p.post("/EldaZo/registry/audit", "application/soap+xml; charset=UTF-8; action=\"" + SXRegProxyServiceTest.RSQ + "\"",
					SXRegProxyServiceTest.storedQuery(SXRegProxyServiceTest.RSQ));
			assertEquals(r.body, 200, r.status);

			// 65536 bytes fit any UDP payload.
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			syslog.receive(packet);
			String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// Priority 85 is facility 10 times 8 plus severity 5; the 1 after it is the RFC 5424
			// version.
			assertTrue(msg, msg.startsWith("<85>1 "));
			// The syslog MSGID field.
			assertTrue(msg, msg.contains(" IHE+RFC-3881 "));
			// The syslog header ends where the audit XML begins.
			String audit = msg.substring(msg.indexOf("<AuditMessage"));
			assertEquals(audit, "ITI-18", xpath(audit, "/AuditMessage/EventIdentification/EventTypeCode/@csd-code"));
			// Outcome 0 means success.
			assertEquals(audit, "0", xpath(audit, "/AuditMessage/EventIdentification/@EventOutcomeIndicator"));
			assertEquals(audit, "XdsRegistryProxy/RegistryAudit", xpath(audit, "/AuditMessage/AuditSourceIdentification/@AuditSourceID"));
			// Role 1 marks the patient; the ID comes from the stored query's patient ID.
			assertEquals(audit, "4711^^^&1.2.3.4&ISO", xpath(audit, "/AuditMessage/ParticipantObjectIdentification[@ParticipantObjectTypeCodeRole='1']/@ParticipantObjectID"));

			// a query the registry does not answer is audited as failed
			p.peer().answer("/registry", ex -> {
				// A length of -1 sends no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
			});
			p.post("/EldaZo/registry/audit", "application/soap+xml; charset=UTF-8; action=\"" + SXRegProxyServiceTest.RSQ + "\"",
					SXRegProxyServiceTest.storedQuery(SXRegProxyServiceTest.RSQ));
			// A new packet, because receive shrank the old one's length to the first message.
			packet = new DatagramPacket(new byte[65536], 65536);
			syslog.receive(packet);
			msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			audit = msg.substring(msg.indexOf("<AuditMessage"));
			// Outcome 8 means serious failure.
			assertEquals(audit, "8", xpath(audit, "/AuditMessage/EventIdentification/@EventOutcomeIndicator"));
		}
		finally
		{
			conf.setHost(host);
			conf.setPort(port);
		}
	}
}
