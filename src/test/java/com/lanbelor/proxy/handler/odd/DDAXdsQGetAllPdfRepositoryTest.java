/*
 * Registers a delayed-assembly entry through ODDSrc and takes its unique ID from the registration
 * the registry peer received. It then retrieves that ID twice at the repository path, expecting a
 * PDF both times. Only the first retrieve may send an update to the registry. The registry peer
 * answers every request from one handler that chooses its reply by the request body.
 */
package com.lanbelor.proxy.handler.odd;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Delayed document assembly (code maps Dda*): /EldaZo/ODDSrc?ODD_Handler=DdaSrc registers an empty
 * entry (DDAGeneralQueryHandler); its first retrieve at /EldaZo/repository/dda assembles the PDF
 * and updates the entry's size at the registry, the second returns the kept PDF
 * (DDAXdsQGetAllPdfRepositoryHandler).
 */
public class DDAXdsQGetAllPdfRepositoryTest
{
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";

	@Test
	public void assembledOnceThenKept() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		// A one-element array lets the handler lambda read the unique ID that is set only after
		// registration, since captured locals must be effectively final.
		String[] uid = new String[1];
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Registrations get a register response; requests naming that stored-query id get an
			// entry with the captured unique ID; any other query gets one document.
			byte[] b = (rq.contains("SubmitObjectsRequest") ? registryAnswer("urn:ihe:iti:2007:RegisterDocumentSet-bResponse")
					: queryAnswer(rq.contains("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4") ? stableEntry(9, PID, uid[0], null)
							: ODDXdsQGetAllRepositoryTest.document(1, "2.999.1.7.3001"))).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// Pipes in the patient IDs are URL-encoded; name and birth date come as plain parameters.
		ProxyTestServer.Reply r = p.get("/EldaZo/ODDSrc?ODD_Handler=DdaSrc&PatID=" + URLEncoder.encode("4711^^^|2.999.1.1|ISO", "UTF-8") + "&SrcPatID="
				+ URLEncoder.encode("L-17^^^|2.999.9.9|ISO", "UTF-8") + "&FamilyName=Muster&GivenName=Max&BDate=19700101");
		assertTrue(r.body, r.body.contains("ODDSrcService.SUCCESS"));
		String register = p.peer().received("/registry").get(0).text();
		Matcher m = Pattern.compile("value=\"(2\\.999\\.1\\.12\\.[0-9.]+)\"").matcher(register);
		assertTrue(register, m.find() && register.contains("da39a3ee5e6b4b0d3255bfef95601890afd80709"));
		uid[0] = m.group(1);

		r = p.post("/EldaZo/repository/dda", contentType(RETRIEVE), request(RETRIEVE, null, retrieve(null, uid[0])));
		assertTrue(r.body, r.body.contains("application/pdf") && r.body.contains("%PDF-"));
		// The fourth registry request (index 3) must be the update for this entry, with a hash
		// different from the registered one.
		String update = p.peer().received("/registry").get(3).text();
		assertTrue(update, update.contains(uid[0]) && !update.contains("da39a3ee5e6b4b0d3255bfef95601890afd80709"));

		ProxyTestServer.Reply again = p.post("/EldaZo/repository/dda", contentType(RETRIEVE), request(RETRIEVE, null, retrieve(null, uid[0])));
		assertTrue(again.body, again.body.contains("%PDF-"));
		// The second retrieve adds just one registry request, for five in all, so the kept PDF is
		// returned without a second update.
		assertEquals("only the entry's patient asked again", 5, p.peer().received("/registry").size());
	}
}
