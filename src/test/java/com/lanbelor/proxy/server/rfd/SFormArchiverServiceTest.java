/*
 * Checks that posting an ArchiveForm request to the form archiver stores the form as one new file
 * in the formarchiver folder of the configuration folder and answers with response code 200. The
 * folder listing is taken before and after the request and only the difference is inspected, so
 * files left by earlier tests on the shared server do not count.
 */
package com.lanbelor.proxy.server.rfd;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The RFD form archiver (/EldaZo/FormArchiver, ITI-36, LDIF Proxy-Service-FormArchiver): the form
 * of an ArchiveForm request is written to the folder formarchiver of the configuration folder and
 * the request is answered with response code 200.
 */
public class SFormArchiverServiceTest
{
	@Test
	public void archivedFormIsWrittenToTheFolder() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		File dir = new File(p.configDir(), "formarchiver");
		// dir.list() returns null while the folder does not exist, so an absent folder counts as
		// empty.
		Set<String> before = new HashSet<String>(Arrays.asList(dir.list() == null ? new String[0] : dir.list()));

		ProxyTestServer.Reply r = p.post("/EldaZo/FormArchiver", "application/soap+xml; charset=utf-8; action=\"urn:ihe:iti:2007:ArchiveForm\"",
				"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:rfd=\"urn:ihe:iti:rfd:2007\">"
						+ "<soap:Header><wsa:MessageID>urn:uuid:7a6b5c4d-3e2f-4a1b-9c8d-7e6f5a4b3c2d</wsa:MessageID><wsa:Action>urn:ihe:iti:2007:ArchiveForm</wsa:Action>"
						+ "<wsa:To>http://127.0.0.1/EldaZo/FormArchiver</wsa:To></soap:Header><soap:Body><rfd:ArchiveFormRequest>"
						+ "<form xmlns=\"urn:example:form\"><formID>DischargeForm</formID><field name=\"ward\">3B</field></form>"
						+ "</rfd:ArchiveFormRequest></soap:Body></soap:Envelope>");

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "200", xpath(r.body, "//*[local-name()='ArchiveFormResponse']/*[local-name()='responseCode']"));
		Set<String> added = new HashSet<String>(Arrays.asList(dir.list()));
		added.removeAll(before);
		// Exactly one new file shows the request wrote one archive. The file's name is not
		// checked, only its content.
		assertEquals(added.toString(), 1, added.size());
		String archived = new String(Files.readAllBytes(new File(dir, added.iterator().next()).toPath()), StandardCharsets.UTF_8);
		// The archive holds the submitted form itself: the ward field keeps its value 3B, and the
		// formID element appears literally in the stored text.
		assertEquals(archived, "3B", xpath(archived, "//*[local-name()='field'][@name='ward']"));
		assertTrue(archived, archived.contains("<formID>DischargeForm</formID>"));
	}
}
