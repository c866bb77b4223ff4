/*
 * Drives the proxy's HL7 v2 listener end to end over MLLP sockets. Each test rewrites the
 * destination code map so its port points where the test wants, reloads the proxy, sends framed
 * ADT messages and checks the ACK that comes back. A local ServerSocket plays the destination on a
 * background thread, and every message it gets goes into a shared synchronized list that the test
 * thread reads afterwards. The write and read helpers do the MLLP framing for both sides: start
 * byte 0x0B, then the message, then end bytes 0x1C and 0x0D.
 */
package com.lanbelor.proxy.hl7v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The proxy's HL7 v2 listener (Hl7V2NettyServer, shipped map Hl7V2Proxy_NettySrv) routes an ADT
 * message by its type to the shipped destination PatientFeed_V2Destination (Hl7V2RoutingHandler),
 * here pointed at an MLLP listener of the test; the listener's ACK comes back to the sender. A
 * message that can't be delivered, that the destination's request filter refuses, or that has no
 * destination, is answered with an error ACK.
 */
public class Hl7V2NettyServerTest
{
	/**
	 * Segments are separated by a bare carriage return. The assertions rely on this when they look
	 * for "\rMSA" and "\rPID". The control id MSG0001 is swapped by string replacement so that
	 * each send can be told apart in its ACK.
	 */
	private static final String ADT = "MSH|^~\\&|ADMIT|WARD|EHR|HOSP|20240101120000||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
			+ "EVN|A01|20240101120000\r"
			+ "PID|||4711^^^HOSP||Doe^John||19700101|M\r"
			+ "PV1||I\r";

	/**
	 * The destination thread writes to this list and the test thread reads it, so it has a
	 * synchronized wrapper.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket listener;

	@After
	public void tearDown() throws Exception
	{
		// Closing the listener makes the accept blocked in serve throw, which ends that thread. A
		// test that never opens a listener leaves this null.
		if (listener != null)
			listener.close();
	}

	@Test
	public void adtIsRoutedToItsDestinationAndTheAckComesBack() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Port 0 takes any free port on loopback, with a backlog of 5.
		listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(this::serve, "hl7-destination").start();
		File dest = new File(p.configDir(), "codemaps/proxy/PatientFeed_V2Destination.xml");
		String map = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
		// Only the first port value in the shipped map is replaced with the listener's port, so
		// the proxy delivers to serve. reload is called next so that the proxy reads the rewritten
		// map.
		p.writeCodeMap("proxy", dest.getName(), map.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + listener.getLocalPort()));
		p.reload();

		String ack = send(p.hl7Port(), ADT);

		assertTrue(ack, ack.contains("\rMSA|AA|MSG0001"));
		assertEquals(1, received.size());
		String fw = received.get(0);
		// The forwarded header carries the proxy's own sending and receiving application and
		// facility in place of the sender's. The message type and PID segment pass through
		// unchanged.
		assertTrue(fw, fw.startsWith("MSH|^~\\&|SpiritProxyV2SndApp|SpiritProxyV2SndFac|PATIENT_REGISTRY|HOSPITAL|"));
		assertTrue(fw, fw.contains("|ADT^A01^ADT_A01|"));
		assertTrue(fw, fw.contains("\rPID|||4711^^^HOSP||Doe^John||19700101|M"));

		// the end byte comes last in one read, the carriage return in the next
		try (Socket s = new Socket("127.0.0.1", p.hl7Port()))
		{
			s.setSoTimeout(20000);
			// With no delay, the bytes up to 0x1C leave in their own segment before the pause, so
			// the proxy's decoder sees the end byte without its trailing 0x0D.
			s.setTcpNoDelay(true);
			OutputStream out = s.getOutputStream();
			out.write(0x0B);
			out.write(ADT.replace("|MSG0001|", "|MSG0004|").getBytes(StandardCharsets.UTF_8));
			out.write(0x1C);
			out.flush();
			Thread.sleep(500);
			out.write(0x0D);
			out.flush();
			ack = read(s.getInputStream());
		}
		assertTrue(ack, ack.contains("\rMSA|AA|MSG0004"));
		// Both routed messages reached the destination, including the one whose frame arrived
		// split.
		assertEquals(2, received.size());
	}

	@Test
	public void failuresAreAnsweredWithAnErrorAck() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		int closed;
		// The socket is bound and closed at once, which yields a port with nothing listening on
		// it, so the proxy's connect fails.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closed = s.getLocalPort();
		}
		File dest = new File(p.configDir(), "codemaps/proxy/PatientFeed_V2Destination.xml");
		String map = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
		// the destination takes A01 ... A08 only (its request filter)
		p.writeCodeMap("proxy", dest.getName(), map.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + closed)
				.replace("</codeMap>", "  <codeItem key=\"rqFilter\" value=\"Terser:/MSH-9-2=A0[1-8]\"/>\n</codeMap>"));
		p.reload();

		// the destination does not answer
		String ack = send(p.hl7Port(), ADT);
		// The error ACK puts the exception class name and its message into MSA after AE and the
		// control id. It also adds an ERR segment.
		assertTrue(ack, ack.contains("\rMSA|AE|MSG0001|java.net.ConnectException;"));
		assertTrue(ack, ack.contains("\rERR|^^^207&Application Internal Error&hl70357"));

		// the destination's filter refuses the message
		ack = send(p.hl7Port(), ADT.replace("ADT^A01^ADT_A01|MSG0001", "ADT^A40^ADT_A39|MSG0003"));
		assertTrue(ack, ack.contains("\rMSA|AE|MSG0003|java.lang.Exception;NO response returned from destination :PatientFeed_V2Destination"));

		// no destination for the message type
		ack = send(p.hl7Port(), ADT.replace("ADT^A01^ADT_A01|MSG0001", "SIU^S12^SIU_S12|MSG0002"));
		assertTrue(ack, ack.contains("\rMSA|AE|MSG0002|java.lang.Exception;NO Destination for message routing found"));
	}

	/** the destination: records each message and answers it with an ACK (AA) */
	private void serve()
	{
		try
		{
			while (true)
			{
				try (Socket s = listener.accept())
				{
					String msg;
					// The connection stays open for further messages until the proxy closes it and
					// read returns null; the outer loop then accepts the next connection.
					while ((msg = read(s.getInputStream())) != null)
					{
						received.add(msg);
						// Splitting MSH on '|' shifts field numbers by one, because MSH-1 is the
						// separator itself, so index n holds MSH-(n+1). Indices 2 to 5 are sending
						// and receiving application and facility, and 9 is the control id. The ACK
						// therefore swaps sender and receiver and echoes the control id, for
						// example MSG0001, in MSA.
						String[] msh = msg.substring(0, msg.indexOf('\r')).split("\\|");
						write(s.getOutputStream(), "MSH|^~\\&|" + msh[4] + "|" + msh[5] + "|" + msh[2] + "|" + msh[3] + "|20240101120001||ACK^A01^ACK|R" + msh[9]
								+ "|P|2.5\rMSA|AA|" + msh[9] + "\r");
					}
				}
			}
		} catch (Exception e)
		{
			// listener closed
		}
	}

	private static String send(int port, String msg) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// The long timeout keeps the read from failing while the proxy is still busy with its
			// own delivery attempt.
			s.setSoTimeout(60000);
			write(s.getOutputStream(), msg);
			return read(s.getInputStream());
		}
	}

	private static void write(OutputStream out, String msg) throws Exception
	{
		out.write(0x0B);
		out.write(msg.getBytes(StandardCharsets.UTF_8));
		out.write(new byte[] { 0x1C, 0x0D });
		out.flush();
	}

	/** @return the next MLLP framed message, null at the end of the stream */
	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// Reads byte by byte up to the end byte 0x1C and drops every 0x0B on the way. If the
		// stream ends first, the method returns null, which is how serve notices that the proxy
		// closed the connection.
		while ((c = in.read()) != -1 && c != 0x1C)
			if (c != 0x0B)
				b.write(c);
		if (c == -1)
			return null;
		in.read(); // CR after the end byte
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
