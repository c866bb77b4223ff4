/*
 * Posts a SubmitForm carrying a CDA to the form receiver and checks the provide-and-register that
 * the proxy forwards to the peer's /repository. Before the request the peer is cleared and primed
 * with a success RegistryResponse, and after the test it is cleared again, so the one recorded
 * request belongs to this test. The assertions pick single facts out of the forwarded MTOM text:
 * the action, the document's unique ID, both patient IDs, codes, the author's organization, the
 * submission set source and the document part.
 */
package com.lanbelor.proxy.server.rfd;

import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.cda;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The RFD form receiver of the running proxy (/EldaZo/FormReceiver): a submitted CDA (ITI-35
 * SubmitForm) is turned into XDS metadata (patient and source patient ID from the recordTarget by
 * the global map IDDomainInfo, codes of the service map FormReceiver completed from the global
 * code maps, submission set source = custodian) and sent with the document to the repository
 * $PEER_URL/repository as provide-and-register (ITI-41, MTOM); the caller gets response code 200.
 */
public class SFormReceiverServiceTest
{
	private static final String SUBMIT = "urn:ihe:iti:2007:SubmitForm";
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";

	@After
	public void clear()
	{
		// The peer is shared by all tests against the running proxy. Clearing it afterwards keeps
		// recorded requests and primed answers from reaching the next test.
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void cdaSubmittedAsProvideAndRegister() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The peer is also cleared first, so requests left by other tests cannot make got.size()
		// exceed 1.
		p.peer().clear();
		p.peer().answer("/repository", SOAP12, registryAnswer(PNR + "Response"));

		ProxyTestServer.Reply r = p.post("/EldaZo/FormReceiver", contentType(SUBMIT), request(SUBMIT, null,
				"<rfd:SubmitFormRequest xmlns:rfd='urn:ihe:iti:rfd:2007'>" + cda("2.999.1.7.1003", "8648-8", "Verlauf", "Discharged in good condition.")
						.replace("<author>", "<author><time value='20240115103000+0100'/><assignedAuthor><id root='2.999.7.1' extension='DR2'/>"
								+ "<assignedPerson><name><given>Otto</given><family>Pfleger</family></name></assignedPerson></assignedAuthor></author><author>")
						+ "</rfd:SubmitFormRequest>"));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(">" + SUBMIT + "Response<"));
		assertTrue(r.body, r.body.matches("(?s).*responseCode>200</.*"));
		List<ProxyTestServer.Received> got = p.peer().received("/repository");
		assertEquals(1, got.size());
		assertTrue(got.get(0).header("Content-Type"), got.get(0).header("Content-Type").toLowerCase().startsWith("multipart/related"));
		String pnr = got.get(0).text();
		assertTrue(pnr, pnr.contains(">" + PNR + "<"));
		assertTrue(pnr, pnr.contains("ProvideAndRegisterDocumentSetRequest"));
		// document entry: unique ID of the CDA, patient ID of the XDS domain, source patient ID
		assertTrue(pnr, pnr.contains("value=\"2.999.1.7.1003\""));
		assertTrue(pnr, pnr.contains("value=\"4711^^^&amp;2.999.1.1&amp;ISO\""));
		assertTrue(pnr, pnr.contains("<rim:Value>L-17^^^&amp;2.999.9.9&amp;ISO</rim:Value>"));
		assertTrue(pnr, pnr.contains("nodeRepresentation=\"urn:ihe:iti:xds-sd:text:2008\""));
		assertTrue(pnr, pnr.contains("nodeRepresentation=\"General Medicine\""));
		// the organization belongs to the second author, not to the first one without organization
		assertTrue(pnr, pnr.matches("(?s).*\\^Arzt\\^Eva((?!Classification>).)*Klinikum Test.*"));
		// submission set source: the custodian
		assertTrue(pnr, pnr.matches("(?s).*identificationScheme=\"urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832\"[^>]*value=\"2\\.999\\.7\".*"));
		// the CDA itself, in its own MIME part
		assertTrue(pnr, pnr.contains("Discharged in good condition."));
		// Either form is accepted. The check only needs an XOP Include pointing at the separate
		// document part, whatever namespace prefix the proxy writes.
		assertTrue(pnr, pnr.contains("<xop:Include") || pnr.contains(":Include "));
	}
}
