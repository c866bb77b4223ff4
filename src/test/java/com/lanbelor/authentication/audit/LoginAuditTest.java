/*
 * Host and port are static settings of LoginAudit, so reset clears them after every test and the
 * next test starts with the default destination. The repository test binds a UDP socket on a free
 * loopback port, points LoginAudit at it and reads one datagram per call. The default-destination
 * test attaches a writer appender to the logger for the length of one call. Both tests check the
 * XML against the DICOM audit schema and a few fixed attributes.
 */
package com.lanbelor.authentication.audit;

import com.melvitro.log.base.ActiveParticipant;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Login and logout audits of LoginAudit: sent to an audit repository (a syslog receiver on
 * loopback) when host and port are set, else written to the default destination (log4j logger
 * "ATNA.User Authentication").
 */
public class LoginAuditTest {

	/**
	 * Shared by all tests; the audit source participant's id is expected back as AuditSourceID and
	 * the user as UserID.
	 */
	private static final LoginAuditParameter PARAM = new LoginAuditParameter("jdoe",
			new ActiveParticipant("SpiritLogin", null, null, "127.0.0.1", "2"));

	@After
	public void reset() {
		LoginAudit.setHost(null);
		LoginAudit.setPort(-1);
	}

	private static String receive(DatagramSocket socket) throws Exception {
		// A 65536-byte buffer holds any UDP datagram, and only getLength bytes are decoded.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	private static void assertAudit(String xml, String eventType, String outcome) throws Exception {
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(LoginAuditTest.class.getResource("/com/lanbelor/audit/schema/dicom-audit-message.xsd"))
				.newValidator().validate(new StreamSource(new StringReader(xml)));
		// Every audit must carry this code in addition to the event type code the caller passes.
		Assert.assertTrue(xml, xml.contains("csd-code=\"110114\""));
		Assert.assertTrue(xml, xml.contains("csd-code=\"" + eventType + "\""));
		Assert.assertTrue(xml, xml.contains("EventOutcomeIndicator=\"" + outcome + "\""));
		Assert.assertTrue(xml, xml.contains("UserID=\"jdoe\""));
		Assert.assertTrue(xml, xml.contains("AuditSourceID=\"SpiritLogin\""));
	}

	@Test
	public void testLoginLogoutToAuditRepository() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// The timeout fails the test when no datagram arrives instead of blocking it.
			socket.setSoTimeout(10000);
			LoginAudit.setHost("127.0.0.1");
			LoginAudit.setPort(socket.getLocalPort());

			LoginAudit.logLogin(PARAM, "0");
			String msg = receive(socket);
			// The datagram must begin with a syslog header that names the user authentication
			// application and the message format, followed directly by the XML.
			Assert.assertTrue(msg, msg.matches("(?s)<85>1 \\S+ User_Authentication Spirit-Audit - IHE\\+RFC-3881 - <AuditMessage>.*"));
			// Searching for '<' from index 4 skips the bracket of the leading priority field and
			// lands on the start of the XML.
			assertAudit(msg.substring(msg.indexOf('<', 4)), "110122", "0");

			LoginAudit.logLogout(PARAM, "4");
			msg = receive(socket);
			assertAudit(msg.substring(msg.indexOf('<', 4)), "110123", "4");
		}
	}

	@Test
	public void testLoginToDefaultDestination() throws Exception {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger logger = Logger.getLogger("ATNA.User Authentication");
		logger.addAppender(appender);
		try {
			LoginAudit.logLogin(PARAM, "0");
		} finally {
			logger.removeAppender(appender);
		}
		// trim removes the line break that the %m%n layout adds after the message.
		assertAudit(out.toString().trim(), "110122", "0");
	}
}
