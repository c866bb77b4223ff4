/*
 * Opens plain TCP sockets to the SMTP and HL7 ports that ProxyTestServer reports and speaks each
 * protocol by hand. The SMTP test exchanges a greeting, EHLO and QUIT; the HL7 test sends one
 * MLLP-framed ORM message and reads the acknowledgement up to the end-of-block byte. Each socket
 * has a ten-second read timeout, so a silent listener fails the test instead of hanging it.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The two listeners the proxy starts (ProxyDevice): the HL7 v2 MLLP listener (Hl7V2NettyServer,
 * map Hl7V2Proxy_NettySrv) and the HISP SMTP listener (HispSmtpNettyServer, map SmtpProxy_NettySrv)
 * accept connections on their configured ports.
 */
public class ListenersTest
{
	@Test
	public void smtpGreetsAndAnswersEhlo() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		try (Socket s = new Socket("127.0.0.1", p.smtpPort()))
		{
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			String greeting = in.readLine();
			assertTrue(greeting, greeting.startsWith("220"));
			out.write("EHLO client.localhost\r\n");
			out.flush();
			String line;
			// A multi-line EHLO reply marks every line but the last with "250-"; the loop ends at
			// the first "250 " line, and any line that does not start with 250 fails.
			do
			{
				line = in.readLine();
				assertTrue(line, line.startsWith("250"));
			} while (line.startsWith("250-"));
			out.write("QUIT\r\n");
			out.flush();
			line = in.readLine();
			assertTrue(line, line.startsWith("221"));
		}
	}

	@Test
	public void hl7OrderIsAcknowledged() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String orm = "MSH|^~\\&|ORDERS|WARD|EHR|HOSP|20240101120000||ORM^O01|MSG0002|P|2.5\rPID|||4711^^^HOSP||Doe^John\r";
		try (Socket s = new Socket("127.0.0.1", p.hl7Port()))
		{
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			// MLLP framing wraps the message in a start byte 0x0b and a trailer of 0x1c followed
			// by 0x0d.
			out.write(0x0b);
			out.write(orm.getBytes(StandardCharsets.ISO_8859_1));
			out.write(new byte[] { 0x1c, 0x0d });
			out.flush();
			InputStream in = s.getInputStream();
			StringBuilder ack = new StringBuilder();
			// Reads byte by byte until 0x1c or the end of the stream and drops the start byte, so
			// ack holds only the bare message text, one char per byte.
			for (int b; (b = in.read()) != -1 && b != 0x1c;)
				if (b != 0x0b)
					ack.append((char) b);
			// MSA|AA followed by MSG0002, the control ID sent in the MSH segment, shows this very
			// message was accepted.
			assertTrue(ack.toString(), ack.toString().contains("MSA|AA|MSG0002"));
		}
	}
}
