/*
 * Stands in for a PIX manager: a daemon thread accepts one MLLP-framed message per connection,
 * records it in queries and answers with an RSP^K23 that echoes the message's control id and
 * carries the given PID-3. The constructor starts the listener before it points the code map's
 * port at it and reloads, so the proxy's first query finds it listening.
 */
package com.lanbelor.proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PIX manager (HL7 v2 over MLLP) on a free loopback port for the running test proxy: the global
 * code map PixManager_HL7Connection is pointed at it (and the configuration reloaded), and every PIX
 * query (QBP^Q23) is answered with the given PID-3 list. Close it at the end of the test.
 */
public final class TestPixManager implements AutoCloseable
{
	private final ServerSocket socket;
	private final String pid3;
	/** the queries received */
	public final List<String> queries = new CopyOnWriteArrayList<>();

	public TestPixManager(ProxyTestServer p, String pid3) throws Exception
	{
		this.pid3 = pid3;
		socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serve, "test-pix-manager");
		t.setDaemon(true);
		t.start();
		File con = new File(p.configDir(), "codemaps/global/PixManager_HL7Connection.xml");
		String map = new String(Files.readAllBytes(con.toPath()), StandardCharsets.UTF_8);
		// Changes only the first run of digits after key="port" value=", so value="3600" becomes
		// value="54321" for local port 54321.
		p.writeCodeMap("global", con.getName(), map.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + socket.getLocalPort()));
		p.reload();
	}

	private void serve()
	{
		while (!socket.isClosed())
		{
			try (Socket s = socket.accept())
			{
				InputStream in = s.getInputStream();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// Reads up to the end-of-block byte 0x1C and drops the start byte 0x0B; the CR
				// that follows 0x1C is never read.
				for (int c; (c = in.read()) != -1 && c != 0x1c;)
					if (c != 0x0b)
						b.write(c);
				String q = b.toString(StandardCharsets.UTF_8);
				queries.add(q);
				// Field 9 after splitting the MSH segment on '|' is MSH-10, the control id: in
				// MSH|^~\&|A|B|C|D|T||QBP^Q23|Q7 it is Q7.
				String id = q.split("\r")[0].split("\\|")[9];
				String rsp = "MSH|^~\\&|PIX_MANAGER|PIX_FACILITY|EldaZo|EldaZo|20240115103000||RSP^K23^RSP_K23|R" + id + "|P|2.5\rMSA|AA|" + id
						+ "\rQAK|Q1|OK\rQPD|IHE PIX Query|Q1\rPID|||" + pid3 + "\r";
				OutputStream out = s.getOutputStream();
				out.write(0x0b);
				out.write(rsp.getBytes(StandardCharsets.UTF_8));
				out.write(new byte[] { 0x1c, 0x0d });
				out.flush();
			} catch (Exception e)
			{
				// closed
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		// The blocked accept in serve then throws, and its loop ends on isClosed.
		socket.close();
	}
}
