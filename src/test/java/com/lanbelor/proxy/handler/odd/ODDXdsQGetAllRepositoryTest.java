/*
 * Tests the on-demand history flow: a GET to ODDSrc registers an on-demand entry at the registry
 * stub, and retrieves posted to /EldaZo/repository/history are answered from registry metadata
 * alone. registry() installs a stub handler that picks its answer from the request text, and
 * history() installs it for a given uid before posting the retrieve. One test captures the ATNA
 * logger's output, another turns useL1CDA on and restores the code map in finally.
 */
package com.lanbelor.proxy.handler.odd;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.documentEntry;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * On-demand patient history (/EldaZo/repository/history, code maps History*): an entry registered
 * with /EldaZo/ODDSrc?ODD_Handler=HistoryPdfSrc is retrieved as a PDF listing the patient's
 * documents at the registry (ODDXdsQGetAllPdfRepositoryHandler, template odd/GetAllPDF), one of
 * HistorySrc as the PatientHistory XML (ODDXdsQGetAllXmlRepositoryHandler).
 */
public class ODDXdsQGetAllRepositoryTest
{
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";
	private static final String ODD = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";

	/** a discharge summary (CDA) of the patient */
	static String document(int n, String uid)
	{
		// Pads n to eleven digits: n = 1 gives urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-00000000001, so
		// the added classification gets classifiedObject ...000000000011 and id ...000000000016.
		String id = String.format("urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-%011d", n);
		// The classification is inserted just before the entry's closing ExtrinsicObject tag;
		// replace acts on every such tag in the text.
		return stableEntry(n, PID, uid, null).replace("</rim:ExtrinsicObject>", "<rim:Classification classificationScheme='urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d'"
				+ " classifiedObject='" + id + "1' id='" + id + "6' nodeRepresentation='urn:ihe:iti:xds-sd:text:2008'><rim:Slot name='codingScheme'><rim:ValueList>"
				+ "<rim:Value>1.3.6.1.4.1.19376.1.2.3</rim:Value></rim:ValueList></rim:Slot></rim:Classification></rim:ExtrinsicObject>");
	}

	private static void registry(ProxyTestServer p, String uid)
	{
		p.peer().answer("/registry", ex -> {
			// The whole request body is read first, because the answer is chosen from its content.
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// With uid null only the register branch is usable, which is the case for the ODDSrc
			// registration; the GetDocuments branch returns entry 9 typed ODD with the given uid.
			byte[] b = (rq.contains("RegisterOnDemandDocumentEntry") ? registryAnswer("urn:ihe:iti:2010:RegisterOnDemandDocumentEntryResponse")
					// GetDocuments (the entry's patient), else FindDocuments (the patient's documents)
					: queryAnswer(rq.contains("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4") ? documentEntry(9, PID, uid, null, ODD)
							: document(1, "2.999.1.7.2901") + document(2, "2.999.1.7.2902"))).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			// The length is that of the UTF-8 bytes, not of the string, so the declared content
			// length matches what is written.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	private static ProxyTestServer.Reply history(ProxyTestServer p, String uid) throws Exception
	{
		// The handler is installed again with this uid, so the GetDocuments answer names the
		// document being retrieved.
		registry(p, uid);
		return p.post("/EldaZo/repository/history", contentType(RETRIEVE), request(RETRIEVE, null, retrieve(null, uid)));
	}

	@Test
	public void historyAsPdfAndXml() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		registry(p, null);
		// PatID and SrcPatID are URL-encoded because they contain ^ and | characters.
		ProxyTestServer.Reply r = p.get("/EldaZo/ODDSrc?ODD_Handler=HistoryPdfSrc&PatID=" + URLEncoder.encode("4711^^^|2.999.1.1|ISO", "UTF-8") + "&SrcPatID="
				+ URLEncoder.encode("L-17^^^|2.999.9.9|ISO", "UTF-8") + "&FamilyName=Muster&GivenName=Max&BDate=19700101");
		assertTrue(r.body, r.body.contains("ODDSrcService.SUCCESS"));
		// Takes the first value attribute starting 2.999.1.11. in the forwarded registration as
		// the uid of the new entry, which the next retrieve asks for.
		Matcher m = Pattern.compile("value=\"(2\\.999\\.1\\.11\\.[0-9.]+)\"").matcher(p.peer().received("/registry").get(0).text());
		assertTrue(p.peer().received("/registry").get(0).text(), m.find());

		r = history(p, m.group(1));
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("application/pdf") && r.body.contains("%PDF-"));

		// With this uid the result is the XML history, and it must list the uniqueIds of both
		// documents from the stub's FindDocuments answer.
		r = history(p, "2.999.1.10.1.2");
		assertTrue(r.body, r.body.contains("<PatientHistory") && r.body.contains("UniqueID=\"2.999.1.7.2901\"") && r.body.contains("UniqueID=\"2.999.1.7.2902\""));
		// No repository request: both histories are built from registry answers only.
		assertEquals(0, p.peer().received("/repository").size());
	}

	/** the audit record of the history's FindDocuments query (useGetAll false) names that query */
	@Test
	public void historyQueryAuditedAsFindDocuments() throws Exception
	{
		StringWriter audits = new StringWriter();
		Logger atna = Logger.getLogger("ATNA.ProxyXdsConsumer");
		// Collects the log4j output of the ATNA.ProxyXdsConsumer logger as text; the level is
		// raised to INFO so the audit events pass, and both level and appender are put back in
		// finally.
		WriterAppender a = new WriterAppender(new SimpleLayout(), audits);
		Level level = atna.getLevel();
		atna.setLevel(Level.INFO);
		atna.addAppender(a);
		try
		{
			ProxyTestServer.Reply r = history(ProxyTestServer.get(), "2.999.1.10.1.2");
			assertTrue(r.body, r.body.contains("<PatientHistory"));
		}
		finally
		{
			atna.removeAppender(a);
			atna.setLevel(level);
		}
		// Checked after the logger is restored; the expected ParticipantObjectID is the stored
		// query id that XuaRegistryProxyTest also sends.
		assertTrue(audits.toString(), audits.toString().contains("ParticipantObjectID=\"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d\""));
	}

	/** with useL1CDA the PDF comes in a CDA level 1 document of the entry's patient */
	@Test
	public void historyPdfInCdaOfPatient() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		registry(p, null);
		// Turns on useL1CDA, reloaded inside try so that the finally block reverses and reloads
		// even if the test fails.
		rewrite(p, "proxy", "HistoryPdfRep_HandlerInjection.xml", "\"useL1CDA\" value=\"false\"", "\"useL1CDA\" value=\"true\"");
		try
		{
			p.reload();
			p.get("/EldaZo/ODDSrc?ODD_Handler=HistoryPdfSrc&PatID=" + URLEncoder.encode("4711^^^|2.999.1.1|ISO", "UTF-8") + "&SrcPatID="
					+ URLEncoder.encode("L-17^^^|2.999.9.9|ISO", "UTF-8") + "&FamilyName=Muster&GivenName=Max&BDate=19700101");
			Matcher m = Pattern.compile("value=\"(2\\.999\\.1\\.11\\.[0-9.]+)\"").matcher(p.peer().received("/registry").get(0).text());
			assertTrue(p.peer().received("/registry").get(0).text(), m.find());

			ProxyTestServer.Reply r = history(p, m.group(1));
			assertTrue(r.body, r.body.contains("<ClinicalDocument") && r.body.contains("<id extension=\"4711\" root=\"2.999.1.1\"/>"));
		} finally
		{
			rewrite(p, "proxy", "HistoryPdfRep_HandlerInjection.xml", "\"useL1CDA\" value=\"true\"", "\"useL1CDA\" value=\"false\"");
			p.reload();
		}
	}
}
