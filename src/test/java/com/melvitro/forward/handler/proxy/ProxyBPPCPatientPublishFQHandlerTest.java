/*
 * Serves two SOAP 1.2 endpoints on loopback from one HttpServer. /pdq answers every request with a
 * find-candidates response whose query-ack code is taken from pdqCode, and /pix answers with an
 * acknowledgement; both record each request body. The test points the handler at them through a
 * code map. It checks that publishing sends a PDQ query and one PIX feed, that removing sends a
 * second PIX message, and that a PDQ error code raises an exception with no further PIX traffic.
 * The server and the recorded lists are shared by the class, and pdqCode is switched between
 * calls.
 */
package com.melvitro.forward.handler.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.AcknowledgementCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BPPC patient publish of the forward queue (processed at once): the patient is looked up
 * by PDQ v3 at the local PDQ supplier and fed to (or removed from) the central PIX manager, both
 * HL7 v3 web services on loopback.
 */
public class ProxyBPPCPatientPublishFQHandlerTest
{
	private static HttpServer server;
	/**
	 * Volatile because the test thread changes it between calls while the server threads read it.
	 */
	private static volatile String pdqCode = "OK";
	/**
	 * CopyOnWriteArrayList because the lists are appended to on server threads and read on the
	 * test thread.
	 */
	private static final List<String> pdqRequests = new CopyOnWriteArrayList<String>();
	private static final List<String> pixRequests = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 picks a free port, which destination reads back; a backlog of 0 leaves the queue
		// length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// pdqAnswer is built again for every request, so the pdqCode current at that moment
		// applies.
		server.createContext("/pdq", ex -> answer(ex, pdqRequests, pdqAnswer()));
		server.createContext("/pix", ex -> {
			AcknowledgementCreator ack = new AcknowledgementCreator();
			// The same fixed acknowledgement answers both the feed and the removal.
			ack.addINFOAcknowledgement(IdentifierCreator.createIdentifier("1.2.3.99", "rq"));
			answer(ex, pixRequests, ack.getMessage());
		});
		server.start();
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	private static Object pdqAnswer()
	{
		FindCandidatesResponseCreator c = new FindCandidatesResponseCreator();
		c.addINFOAcknowledgement(IdentifierCreator.createIdentifier("1.2.3.99", "q"));
		// A patient is added only for OK; with any other code the response carries none.
		if ("OK".equals(pdqCode))
		{
			FindCandidatesResponsePatientCreator p = new FindCandidatesResponsePatientCreator();
			p.addPatientId(IdentifierCreator.createIdentifier("1.2.40.0.10.1.4.3.1", "4711"));
			p.addPersonName("Muster", "Anna", null, null);
			p.setPersonAdministrativeGender("F");
			p.setPersonBirthTime("19700101");
			c.addPatient(p.getPatient());
		}
		// The query-ack carries pdqCode as its response code.
		c.setQueryAck(CodeCreator.createCode(pdqCode, CS.class), IdentifierCreator.createIdentifier("1.2.3.99", "q"), 1, 1, 0);
		return c.getMessage();
	}

	private static void answer(HttpExchange ex, List<String> requests, Object message)
	{
		try
		{
			// The request is recorded before the answer is built, so it is kept even if building
			// the answer fails.
			requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			// The message is embedded in the SOAP body, where an XML declaration would make the
			// envelope invalid XML.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(MessageMarshaller.toDocument(message).getDocumentElement()), new StreamResult(w));
			byte[] rsp = ("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>" + w + "</env:Body></env:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			// The media type for SOAP 1.2, matching the envelope namespace used above.
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			ex.sendResponseHeaders(200, rsp.length);
			ex.getResponseBody().write(rsp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing in finally ends the exchange on every path, so the client does not hang
			// waiting for a response.
			ex.close();
		}
	}

	private static CodeMap destination()
	{
		// Built from the port the server actually bound; the handler reads the endpoints and the
		// receiver values from these code items by name.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		CodeMap cm = new CodeMap();
		cm.setName("BPPCPatientPublish");
		cm.addCodeItem(new CodeItem("localPdqUrl", base + "/pdq", null, null, null));
		cm.addCodeItem(new CodeItem("centralPixUrl", base + "/pix", null, null, null));
		cm.addCodeItem(new CodeItem("hl7RecApp", "1.2.3.50", null, null, null));
		cm.addCodeItem(new CodeItem("hl7RecFac", "1.2.3.51", null, null, null));
		return cm;
	}

	@Test
	public void patientIsLookedUpAndFedAndRemoved() throws Exception
	{
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("BPPCTest"), "BPPC patient publish", "EldaZo");
		ProxyBPPCPatientPublishFQHandler h = new ProxyBPPCPatientPublishFQHandler();

		pdqCode = "OK";
		// The patient ID is in CX form with the assigning authority as ISO OID. Passing true here
		// leads to a PDQ query and a PIX feed, and false further down to a second PIX message.
		h.queueOrProcessMessage(log, destination(), "4711^^^&1.2.40.0.10.1.4.3.1&ISO", true, false);
		// Takes the newest PDQ request and checks that it carries the query interaction and the
		// patient ID.
		String pdq = pdqRequests.get(pdqRequests.size() - 1);
		assertTrue(pdq, pdq.contains("PRPA_IN201305UV02") && pdq.contains("4711") && pdq.contains("LINK"));
		assertEquals(1, pixRequests.size());
		String feed = pixRequests.get(0);
		// The feed must carry the patient found by the PDQ answer and the receiver application
		// value from the code map.
		assertTrue(feed, feed.contains("PRPA_IN201301UV02") && feed.contains("4711") && feed.contains("Muster") && feed.contains("1.2.3.50"));

		h.queueOrProcessMessage(log, destination(), "4711^^^&1.2.40.0.10.1.4.3.1&ISO", false, false);
		// The removal adds exactly one PIX message, of a different interaction than the feed.
		assertEquals(2, pixRequests.size());
		assertTrue(pixRequests.get(1), pixRequests.get(1).contains("PRPA_IN201303UV02") && pixRequests.get(1).contains("4711"));

		// a PDQ supplier that answers with an application error: nothing is fed, the entry fails
		pdqCode = "AE";
		try
		{
			// fail throws AssertionError, an Error that the catch below does not take, so a
			// missing exception still fails the test.
			h.queueOrProcessMessage(log, destination(), "4711^^^&1.2.40.0.10.1.4.3.1&ISO", true, false);
			fail("PDQ error not reported");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("PDQ v3 query failed"));
		}
		// Still two PIX messages: nothing was fed after the failed lookup.
		assertEquals(2, pixRequests.size());
	}
}
