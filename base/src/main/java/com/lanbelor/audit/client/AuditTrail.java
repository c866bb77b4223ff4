/*
 * Serializes an audit DOM document to XML, wraps it in a syslog header chosen by the configuration
 * and sends it to the audit repository. send is the only public path: it returns early when the
 * configuration is disabled, builds the message with createSyslogMessage, then opens a new TCP
 * connection or UDP socket for that one message and closes it. The single instance keeps no state
 * between calls, so each send uses only the configuration it is given.
 */
package com.lanbelor.audit.client;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Sends audit messages to the audit repository of an {@link AuditRepositoryClientConfiguration}
 * as syslog messages: RFC 5424 (MSGID "IHE+RFC-3881", IHE ATNA) or RFC 3164, over UDP (one
 * message a datagram, RFC 5426) or TCP (RFC 5424 with octet counting, RFC 6587; RFC 3164 ended by
 * a line feed). Facility 10 (security/authorization), severity 5 (notice).
 */
public class AuditTrail {

	private static final Logger log = Logger.getLogger(AuditTrail.class);
	private static final AuditTrail instance = new AuditTrail();

	/** PRI: facility 10 * 8 + severity 5 */
	private static final int PRI = 85;
	/**
	 * Connect timeout in milliseconds for TCP; the writes that follow have no timeout of their
	 * own.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	public static AuditTrail getInstance() {
		return instance;
	}

	/**
	 * sends the audit message (the document's root element is the AuditMessage)
	 */
	public void send(Document audit, AuditRepositoryClientConfiguration conf) throws IOException {
		if (!conf.isEnabled()) {
			log.debug("audit repository disabled, audit not sent");
			return;
		}
		byte[] msg = createSyslogMessage(toXml(audit), conf).getBytes(StandardCharsets.UTF_8);
		// The host is resolved on every send; an unknown host throws UnknownHostException, an
		// IOException, before anything is sent.
		InetAddress addr = InetAddress.getByName(conf.getHost());
		if (AuditRepositoryClientConfiguration.TRANSPORT_TCP.equals(conf.getTransport())) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(addr, conf.getPort()), CONNECT_TIMEOUT);
				OutputStream out = socket.getOutputStream();
				if (AuditRepositoryClientConfiguration.FORMAT_RFC5424.equals(conf.getFormat())) {
					// RFC 6587 octet counting: a 300-byte message is sent as "300 " followed by
					// the 300 bytes, with no trailer; the count is taken from the UTF-8 bytes, not
					// the characters.
					out.write((msg.length + " ").getBytes(StandardCharsets.US_ASCII));
					out.write(msg);
				} else {
					out.write(msg);
					// RFC 3164 over TCP has no length prefix, so the line feed is what ends each
					// message.
					out.write('\n');
				}
				out.flush();
			}
		} else {
			try (DatagramSocket socket = new DatagramSocket()) {
				// The whole message goes in one datagram, and with no connection nothing reports
				// whether the repository received it.
				socket.send(new DatagramPacket(msg, msg.length, addr, conf.getPort()));
			}
		}
		if (log.isDebugEnabled()) log.debug("audit sent to " + conf + "\n" + new String(msg, StandardCharsets.UTF_8));
	}

	/**
	 * @return the syslog message (header and the XML) in the configured format
	 */
	String createSyslogMessage(String xml, AuditRepositoryClientConfiguration conf) throws IOException {
		// An unset hostName falls back to the local host name, looked up again for every message.
		String host = conf.getHostName() != null ? conf.getHostName() : InetAddress.getLocalHost().getHostName();
		Date now = new Date();
		if (AuditRepositoryClientConfiguration.FORMAT_RFC3164.equals(conf.getFormat())) {
			SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss", Locale.ENGLISH);
			String ts = f.format(now);
			// the day of month takes two characters, a single digit is padded with a space
			if (ts.charAt(5) == ' ') ts = ts.substring(0, 4) + " " + ts.substring(4);
			return "<" + PRI + ">" + ts + " " + field(host) + " " + field(conf.getAppName()) + ": " + xml;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// RFC 5424 header: version 1, UTC timestamp with milliseconds, host, app name, this
		// process ID as PROCID, MSGID IHE+RFC-3881 and "-" for no structured data.
		return "<" + PRI + ">1 " + f.format(now) + " " + field(host) + " " + field(conf.getAppName()) + " "
				+ ProcessHandle.current().pid() + " IHE+RFC-3881 - " + xml;
	}

	private static String field(String s) {
		// Null or empty becomes the syslog nil value "-", and each whitespace character becomes
		// "_" ("my app" gives "my_app"), so the value cannot split the space-separated header.
		if (s == null || s.length() == 0) return "-";
		return s.replaceAll("\\s", "_");
	}

	private static String toXml(Document audit) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(audit), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IOException("unable to serialize the audit message: " + e.getMessage(), e);
		}
	}
}
