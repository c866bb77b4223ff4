/*
 * Starts a loopback MLLP listener on its own thread as CommunityC's PDQ supplier, points the
 * global PdqV2Supplier connection code map at its port and reloads the proxy, stubs the peer's
 * /xcpd-b gateway, then posts one query and checks the merged answer and what each community got.
 * The listener thread records every framed message in a synchronized list that the test thread
 * reads after the post returns. tearDown closes the server socket, which makes accept throw and
 * ends the listener loop.
 */
package com.lanbelor.proxy.handler.xcpd;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.post;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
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
 * XCPD fan-out (handler XcpdFanOut of the shipped service XCPDFanOut, /EldaZo/XCPD/fanout): the
 * request goes at once to the two communities of the shipped code maps *_XcpdGateway, CommunityB's
 * XCPD responding gateway (the peer) and CommunityC's HL7 v2 PDQ supplier (an MLLP listener of the
 * test, reached through the v3-to-v2 bridge: QBP^Q22 out, RSP^K22 back); the patients of both come
 * back in one PRPA_IN201306UV02, each with its community's HCID as custodian.
 */
public class FindPatientGroupingHandlerTest
{
	/**
	 * Synchronized because the listener thread adds to it while the test thread reads it.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket supplier;

	@After
	public void tearDown() throws Exception
	{
		if (supplier != null)
			supplier.close();
	}

	@Test
	public void patientsOfAllCommunitiesAreMerged() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Port 0 lets the system pick a free port, backlog 5, bound to loopback only.
		supplier = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(this::serve, "pdq-v2-supplier").start();
		File cfg = new File(p.configDir(), "codemaps/global/PdqV2Supplier_HL7Connection.xml");
		String map = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		// The group keeps the attribute text and only the digits of the first port value change,
		// so value="1234" becomes value="<listener port>".
		p.writeCodeMap("global", cfg.getName(), map.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + supplier.getLocalPort()));
		// The reload must follow the write, or the proxy would still dial the old port during the
		// post.
		p.reload();
		answer(p, "/xcpd-b", "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery", "PRPA_IN201306UV02");
		// The peer is shared with other tests, so the earlier count is taken and exactly one more
		// request is expected afterwards.
		int b = p.peer().received("/xcpd-b").size();

		ProxyTestServer.Reply r = post(p, "/EldaZo/XCPD/fanout", "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery", "PRPA_IN201305UV02");

		assertEquals(r.body, "OK", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
		assertEquals(r.body, "2", xpath(r.body, "//v3:queryAck/v3:resultTotalQuantity/@value"));
		// Expected order: CommunityB's P-4711 first, then the supplier's C-77, each with its own
		// domain root and custodian below.
		assertEquals(r.body, "P-4711|C-77", xpath(r.body, "//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(r.body, "2.999.1.2|2.999.3.2", xpath(r.body, "//v3:subject1/v3:patient/v3:id/@root"));
		assertEquals(r.body, "urn:oid:2.999.2.3|urn:oid:2.999.3.3", xpath(r.body, "//v3:registrationEvent/v3:custodian/v3:assignedEntity/v3:id/@root"));
		assertEquals(b + 1, p.peer().received("/xcpd-b").size());
		// Exactly one v2 query reached the supplier, so the bridge sent no retry or second query.
		assertEquals(1, received.size());
		String qbp = received.get(0);
		assertTrue(qbp, qbp.contains("|QBP^Q22"));
		assertTrue(qbp, qbp.contains("@PID.5.1.1^Muster"));
	}

	/** the PDQ supplier: answers each query with one patient, C-77 of domain 2.999.3.2 */
	private void serve()
	{
		try
		{
			while (true)
			{
				// Handles one connection at a time, answering framed messages until the stream
				// ends, then closes it and accepts the next.
				try (Socket s = supplier.accept())
				{
					String q;
					while ((q = read(s.getInputStream())) != null)
					{
						received.add(q);
						// MSH-1 is the separator itself, so index n holds field MSH-(n+1): msh[2]
						// and msh[3] are the sender's application and facility, msh[9] the control
						// ID.
						String[] msh = q.substring(0, q.indexOf('\r')).split("\\|");
						// The +1 skips the leading CR; the query needs a CR after its QPD segment,
						// or the next substring throws and the listener stops.
						String qpd = q.substring(q.indexOf("\rQPD|") + 1);
						qpd = qpd.substring(0, qpd.indexOf('\r'));
						// The answer addresses the sender, echoes the control ID in MSA with an
						// "R" prefix in its own, takes QPD-2 (index 2) as the QAK query tag,
						// repeats the QPD and adds one PID.
						String rsp = "MSH|^~\\&|PDQ_SUPPLIER|COMMUNITY_C|" + msh[2] + "|" + msh[3] + "|20240312101501||RSP^K22^RSP_K21|R" + msh[9] + "|P|2.5\r"
								+ "MSA|AA|" + msh[9] + "\rQAK|" + qpd.split("\\|")[2] + "|OK\r" + qpd + "\r"
								+ "PID|||C-77^^^&2.999.3.2&ISO||Muster^Maria||19630804|F\r";
						OutputStream out = s.getOutputStream();
						// MLLP frame: 0x0b before the message, 0x1c and CR after it.
						out.write(0x0b);
						out.write(rsp.getBytes(StandardCharsets.ISO_8859_1));
						out.write(new byte[] { 0x1c, 0x0d });
						out.flush();
					}
				}
			}
		} catch (Exception e)
		{
			// closed
		}
	}

	/**
	 * Skips bytes until the start byte, collects until the end byte, and returns null if the
	 * stream ends at either stage.
	 */
	private static String read(InputStream in) throws Exception
	{
		int b;
		while ((b = in.read()) != 0x0b)
			if (b == -1)
				return null;
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		while ((b = in.read()) != 0x1c)
		{
			if (b == -1)
				return null;
			msg.write(b);
		}
		// Drops the byte after the end byte, the frame's CR, without checking it.
		in.read();
		return new String(msg.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
