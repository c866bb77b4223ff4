/*
 * Tests the XCA initiating and responding gateways of the running proxy against two peers. The
 * usual HTTP peer stands in for the communities' responding gateways and for the home registry and
 * repository. A PIX manager is reached over MLLP on a loopback socket. Once per class, the PIX
 * socket is opened, and its port and the peer URL are written into the proxy's maps before a
 * reload; a daemon thread answers every PIX query with fixed IDs for communities A and B. Each
 * test clears the peer, registers answers, posts a query and then a retrieve, and checks the
 * replies and what each peer path received.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XCA gateways of the running proxy. Initiating gateway (/EldaZo/InitGW, handler
 * XcaCommunities): the PIX manager (an MLLP peer here) gives the patient's IDs in the domains of
 * communities A and B, the stored query is sent to both responding gateways and their answers
 * merged (home community ID and patient ID of the query); a retrieve of a document found goes to
 * the gateway of its community (proxy cache). Responding gateway (/EldaZo/RspGW, handler
 * XcaRspGwHome): a cross gateway query / retrieve goes to the home registry / repository as
 * ITI-18 / ITI-43 and is answered with the cross gateway action.
 */
public class XcaGatewayTest
{
	/**
	 * Home community id of this proxy's gateways; the merged answer of the initiating gateway and
	 * the answer of the responding gateway must both carry it.
	 */
	private static final String HOME = "urn:oid:2.999.1.3";
	private static final String SQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	/**
	 * The stored query id used for FindDocuments in both tests.
	 */
	private static final String FIND = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";

	/**
	 * Loopback socket of the PIX manager. It is opened in configure and closed in stop, which also
	 * ends the answering thread.
	 */
	private static ServerSocket pix;
	/**
	 * Written by the pix-manager thread and read by the tests, hence a thread-safe list. It is
	 * never cleared, so it holds the queries of all tests.
	 */
	private static final List<String> pixQueries = new CopyOnWriteArrayList<>();

	private ProxyTestServer p;

	@BeforeClass
	public static void configure() throws Exception
	{
		// Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback only;
		// getLocalPort then supplies that port for the PIX connection map.
		pix = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(XcaGatewayTest::pixManager, "pix-manager");
		// A daemon thread, so a blocked accept does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		ProxyTestServer p = ProxyTestServer.get();
		// Replaces the configured port value 3700 in the PIX connection map with the chosen port.
		rewrite(p, "global", "PixManager_HL7Connection.xml", "value=\"3700\"", "value=\"" + pix.getLocalPort() + "\"");
		// The community and home domain maps get the peer's URL in place of the loopback address.
		for (String map : new String[] { "CommunityA_XcaCommunity.xml", "CommunityB_XcaCommunity.xml", "Home_XdsDomain.xml" })
			rewrite(p, "proxy", map, "http://127.0.0.1:18080", p.peer().url());
		p.reload();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Closing the socket makes a pending accept throw; the catch swallows the exception, and
		// the loop ends because isClosed is now true.
		pix.close();
	}

	/** answers every PIX query (QBP^Q23) with the patient's IDs in the domains of A and B */
	private static void pixManager()
	{
		// One connection per query: each accepted socket is read, answered and closed by
		// try-with-resources.
		while (!pix.isClosed())
		{
			try (Socket s = pix.accept())
			{
				InputStream in = s.getInputStream();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// Reads one MLLP frame: bytes up to the end block 0x1c or the end of the stream,
				// dropping the start block 0x0b. The CR after 0x1c is left unread, because the
				// socket is closed next.
				for (int c; (c = in.read()) != -1 && c != 0x1c;)
					if (c != 0x0b)
						b.write(c);
				String q = b.toString(StandardCharsets.UTF_8);
				pixQueries.add(q);
				// Field 9 of the MSH segment after splitting on | is MSH-10, the message control
				// id, because MSH-1 is the separator itself. For
				// "MSH|^~\&|A|B|C|D|T||QBP^Q23|X1|P|2.5" index 9 is X1. A message with fewer
				// fields throws, and the catch closes the connection without an answer.
				String id = q.split("\r")[0].split("\\|")[9];
				String rsp = "MSH|^~\\&|PIX_MANAGER|PIX_FACILITY|EldaZo|EldaZo|20240115103000||RSP^K23^RSP_K23|R" + id + "|P|2.5\r" + "MSA|AA|" + id + "\r"
						+ "QAK|Q1|OK\r" + "QPD|IHE PIX Query|Q1|4711^^^&2.999.1.1&ISO\r" + "PID|||A-1^^^&2.999.2.1&ISO~B-1^^^&2.999.3.1&ISO||~\r";
				OutputStream out = s.getOutputStream();
				out.write(0x0b);
				out.write(rsp.getBytes(StandardCharsets.UTF_8));
				// The end block and CR close the MLLP frame.
				out.write(new byte[] { 0x1c, 0x0d });
				out.flush();
			} catch (Exception e)
			{
				// closed
			}
		}
	}

	@Before
	public void peer()
	{
		p = ProxyTestServer.get();
		p.peer().clear();
	}

	@After
	public void clear()
	{
		p.peer().clear();
	}

	@Test
	public void initiatingGatewayFansOutMergesAndRoutesRetrieve() throws Exception
	{
		// Each community's peer answers with one entry carrying that community's patient id and
		// home community id, so the test can check that the merge replaces both.
		p.peer().answer("/rspgw-a", SOAP12, queryAnswer(stableEntry(1, "A-1^^^&2.999.2.1&ISO", "2.999.2.7.1", "urn:oid:2.999.2.3")));
		p.peer().answer("/rspgw-b", SOAP12, queryAnswer(stableEntry(2, "B-1^^^&2.999.3.1&ISO", "2.999.3.7.1", "urn:oid:2.999.3.3")));

		// A FindDocuments stored query for PID with no home community id; the gateway must ask the
		// PIX manager and send the query to both communities.
		ProxyTestServer.Reply r = p.post("/EldaZo/InitGW", contentType(SQ), request(SQ, null, findDocuments(FIND, null, "LeafClass", PID, null)));

		assertEquals(r.toString(), 200, r.status);
		// Only the last PIX query is checked, because pixQueries keeps the queries of earlier
		// tests.
		assertTrue(pixQueries.get(pixQueries.size() - 1), pixQueries.get(pixQueries.size() - 1).contains("QBP^Q23"));
		List<ProxyTestServer.Received> a = p.peer().received("/rspgw-a");
		List<ProxyTestServer.Received> b = p.peer().received("/rspgw-b");
		assertEquals(1, a.size());
		assertEquals(1, b.size());
		// Each gateway gets its own domain's patient id, with & written as &amp; inside the XML.
		assertTrue(a.get(0).text(), a.get(0).text().contains("'A-1^^^&amp;2.999.2.1&amp;ISO'"));
		assertTrue(b.get(0).text(), b.get(0).text().contains("'B-1^^^&amp;2.999.3.1&amp;ISO'"));
		// merged: both communities' documents, with this gateway's home and the query's patient ID
		assertTrue(r.body, r.body.contains("value=\"2.999.2.7.1\""));
		assertTrue(r.body, r.body.contains("value=\"2.999.3.7.1\""));
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// A's home community id must not be left in the merged answer.
		assertFalse(r.body, r.body.contains("urn:oid:2.999.2.3"));
		// Counts occurrences. Splitting on the attribute gives one more piece than there are
		// matches, as long as the body does not end with it: two homes give three pieces, so
		// length - 1 = 2, one per merged entry.
		assertEquals(r.body, 2, r.body.split("home=\"" + HOME + "\"").length - 1);
		assertEquals(r.body, 2, r.body.split("value=\"4711\\^\\^\\^&amp;2.999.1.1&amp;ISO\"").length - 1);

		// the document of community A is retrieved from A's responding gateway, with A's home
		String ret = "urn:ihe:iti:2007:RetrieveDocumentSet";
		// /rspgw-a now answers the retrieve; its DocumentResponse carries A's home community id.
		p.peer().answer("/rspgw-a", SOAP12, XdsMessages.answer(ret + "Response",
				"<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse><xds:HomeCommunityId>urn:oid:2.999.2.3</xds:HomeCommunityId>"
						+ "<xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId><xds:DocumentUniqueId>2.999.2.7.1</xds:DocumentUniqueId><xds:mimeType>text/plain</xds:mimeType>"
						+ "<xds:Document>SGVsbG8gZnJvbSBB</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse>"));

		// The retrieve names HOME yet must go to A, so the gateway has to know from the earlier
		// query which community returned 2.999.2.7.1.
		r = p.post("/EldaZo/InitGW", contentType(ret), request(ret, null, retrieve(HOME, "2.999.2.7.1")));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("SGVsbG8gZnJvbSBB"));
		// One more request at A, and none more at B.
		assertEquals(2, p.peer().received("/rspgw-a").size());
		assertEquals(1, p.peer().received("/rspgw-b").size());
		String fw = p.peer().received("/rspgw-a").get(1).text();
		// The forwarded retrieve names A's home community id instead of HOME.
		assertTrue(fw, fw.contains("<xds:HomeCommunityId>urn:oid:2.999.2.3</xds:HomeCommunityId>"));
	}

	@Test
	public void respondingGatewayUsesHomeRegistryAndRepository() throws Exception
	{
		String cgq = "urn:ihe:iti:2007:CrossGatewayQuery";
		// The home registry answers with one entry; the cross gateway query must reach it as a
		// stored query.
		p.peer().answer("/registry", SOAP12, queryAnswer(stableEntry(3, PID, "2.999.1.7.1001", null)));

		ProxyTestServer.Reply r = p.post("/EldaZo/RspGW", contentType(cgq), request(cgq, null, findDocuments(FIND, HOME, "LeafClass", PID, null)));

		assertEquals(r.toString(), 200, r.status);
		// The reply's action is the cross gateway action with Response appended, and the entries
		// carry the home attribute.
		assertTrue(r.body, r.body.contains(">" + cgq + "Response<"));
		assertTrue(r.body, r.body.contains("home=\"" + HOME + "\""));
		assertTrue(r.body, r.body.contains("value=\"2.999.1.7.1001\""));
		List<ProxyTestServer.Received> q = p.peer().received("/registry");
		assertEquals(1, q.size());
		// The registry got the query with the stored query action.
		assertTrue(q.get(0).text(), q.get(0).text().contains(">" + SQ + "<"));

		String cgr = "urn:ihe:iti:2007:CrossGatewayRetrieve";
		p.peer().answer("/repository", SOAP12, XdsMessages.answer("urn:ihe:iti:2007:RetrieveDocumentSetResponse",
				"<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse>"
						+ "<xds:RepositoryUniqueId>2.999.1.4</xds:RepositoryUniqueId><xds:DocumentUniqueId>2.999.1.7.1001</xds:DocumentUniqueId><xds:mimeType>text/plain</xds:mimeType>"
						+ "<xds:Document>SGVsbG8gZnJvbSBob21l</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse>"));

		// A cross gateway retrieve naming HOME, expected at the home repository as
		// RetrieveDocumentSet.
		r = p.post("/EldaZo/RspGW", contentType(cgr), request(cgr, null, retrieve(HOME, "2.999.1.7.1001")));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(">" + cgr + "Response<"));
		assertTrue(r.body, r.body.contains("SGVsbG8gZnJvbSBob21l"));
		List<ProxyTestServer.Received> ret = p.peer().received("/repository");
		assertEquals(1, ret.size());
		// The repository received the plain retrieve action, not the cross gateway one.
		assertTrue(ret.get(0).text(), ret.get(0).text().contains(">urn:ihe:iti:2007:RetrieveDocumentSet<"));
	}
}
