/*
 * Runs SOAP requests carrying a freshly signed identity assertion through the running proxy and
 * checks what its XACML handling lets through, against a peer stub that stands in for registry and
 * repository. Each test first rewrites the XdsRegistry entry of AT_CFG.xml to the test server's
 * own base URL and reloads, so the proxy's registry calls reach the stub. Stub answers are set
 * before the post that needs them, because the answer for a path depends on which request comes
 * next. The second test edits a code map and puts back the exact shipped text in finally, so later
 * tests see the shipped settings.
 */
package com.lanbelor.proxy.handler.intercept;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.retrieveAnswerMtom;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;

import org.junit.Test;

/**
 * XACML decisions on XDS requests with a signed identity assertion (policy
 * policies/xdsRequestPolicy.xml, code maps XuaR*): a nurse's submission to /EldaZo/registry/xua-submit
 * reaches the registry without its consultation note (XdsRegisterInterceptHandler, after
 * RqActionInterceptHandler permitted the action); her retrieve of that note at /EldaZo/repository/xua
 * is refused after its metadata was asked from the registry, and again with the metadata from the
 * proxy cache (XdsRetrieveInterceptHandler); another role is refused as a whole (XDSRqSkipInterceptHandler).
 */
public class XdsRequestInterceptTest
{
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";
	private static final String NOTE_UID = "1.2.3.4.25.2";
	private static final String PHYSICIAN = "46255001", NURSE = "106292003";

	/**
	 * Builds the entry that stableEntry gives and swaps its nodeRepresentation 11490-0 for
	 * 11488-4, so the same metadata shape is classed as the consultation note; if stableEntry's
	 * text lacks that exact substring, the entry passes unchanged.
	 */
	private static String note(int n, String uid)
	{
		return stableEntry(n, PID, uid, null).replace("nodeRepresentation='11490-0'", "nodeRepresentation='11488-4'");
	}

	/**
	 * Wraps a body in a SOAP 1.2 envelope whose Action header is the given action and whose
	 * WS-Security header holds an identity assertion issued and signed on each call for the given
	 * role, with purpose of use TREATMENT.
	 */
	private static String request(String action, String role, String body) throws Exception
	{
		String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", role, "TREATMENT"));
		return "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<soap:Header><wsa:Action soap:mustUnderstand='1'>" + action + "</wsa:Action><wsa:MessageID>urn:uuid:6a0f3c1e-2b4d-4e5f-8a9b-000000000025</wsa:MessageID>"
				+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion + "</wsse:Security>"
				+ "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	@Test
	public void documentsAndRequestsDecidedByPolicy() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRegistry\" value=\"http://127.0.0.1:8081", "\"XdsRegistry\" value=\"" + p.baseUrl());
		p.reload();
		// Clearing the stub before any post lets the later received(...) checks count only this
		// test's traffic, e.g. get(0) being the forwarded submission.
		p.peer().clear();
		p.peer().answer("/registry", "application/soap+xml", queryAnswer(note(2, NOTE_UID)));
		p.peer().answer("/repository", "multipart/related; boundary=MIMEBoundary_xds_test; type=\"application/xop+xml\"; start=\"<root@xds.test>\"; start-info=\"application/soap+xml\"",
				retrieveAnswerMtom(NOTE_UID, "<note/>"));

		String submission = "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
				+ "<rim:RegistryObjectList>" + stableEntry(1, PID, "1.2.3.4.25.1", null) + note(2, NOTE_UID) + "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>";
		// Set right before the submission so that the registry stub replies with a register
		// response instead of the query answer set above.
		p.peer().answer("/registry", "application/soap+xml", registryAnswer(REGISTER + "Response"));
		// The submission holds two entries, 1.2.3.4.25.1 and the note, and the role is NURSE, so
		// the checks below expect the first to be forwarded and the note to be dropped while the
		// caller still sees Success.
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/xua-submit", contentType(REGISTER), request(REGISTER, NURSE, submission));
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		String forwarded = p.peer().received("/registry").get(0).text();
		assertTrue(forwarded, forwarded.contains("1.2.3.4.25.1"));
		assertFalse(forwarded, forwarded.contains(NOTE_UID));

		// A query answer again, so the metadata lookup made for the retrieve finds the note entry
		// for PID.
		p.peer().answer("/registry", "application/soap+xml", queryAnswer(note(2, NOTE_UID)));
		r = p.post("/EldaZo/repository/xua", contentType(RETRIEVE), request(RETRIEVE, NURSE, retrieve(null, NOTE_UID)));
		assertTrue(r.body, r.body.contains("INSUFFICIENT RIGHTS"));
		// The physician's retrieve is the one request expected to reach the repository stub, which
		// answers with the MTOM part holding <note/>.
		r = p.post("/EldaZo/repository/xua", contentType(RETRIEVE), request(RETRIEVE, PHYSICIAN, retrieve(null, NOTE_UID)));
		assertTrue(r.body, r.body.contains("<note/>"));
		// now decided by the metadata the registry proxy kept in its cache (table PCA)
		r = p.post("/EldaZo/repository/xua", contentType(RETRIEVE), request(RETRIEVE, NURSE, retrieve(null, NOTE_UID)));
		assertTrue(r.body, r.body.contains("INSUFFICIENT RIGHTS"));
		// A role that is neither constant; the test checks only that the note content is not
		// returned.
		r = p.post("/EldaZo/repository/xua", contentType(RETRIEVE), request(RETRIEVE, "assistant", retrieve(null, NOTE_UID)));
		assertFalse(r.body, r.body.contains("<note/>"));
		// One repository request in all: the nurse's and the other role's retrieves were stopped
		// at the proxy.
		assertEquals(1, p.peer().received("/repository").size());
	}

	/** with a policy needed per patient, a retrieve gets its patient from the registry's metadata of the document */
	@Test
	public void retrievePolicyResolvedForPatientOfDocument() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRegistry\" value=\"http://127.0.0.1:8081", "\"XdsRegistry\" value=\"" + p.baseUrl());
		// Turns allowNullPatID off and adds allowQueryMetadata; the search text must match the
		// shipped file exactly, and the finally block replaces the resulting text back.
		rewrite(p, "proxy", "XuaR1RequestPolicy_HandlerInjection.xml", "\"allowNullPatID\" value=\"true\"/>",
				"\"allowNullPatID\" value=\"false\"/><codeItem key=\"allowQueryMetadata\" value=\"true\"/>");
		try
		{
			p.reload();
			p.peer().clear();
			// The registry stub returns entry 3 for PID, from which the retrieve's patient is
			// taken.
			p.peer().answer("/registry", "application/soap+xml", queryAnswer(stableEntry(3, PID, "1.2.3.4.25.3", null)));
			p.peer().answer("/repository", "multipart/related; boundary=MIMEBoundary_xds_test; type=\"application/xop+xml\"; start=\"<root@xds.test>\"; start-info=\"application/soap+xml\"",
					retrieveAnswerMtom("1.2.3.4.25.3", "<summary/>"));
			ProxyTestServer.Reply r = p.post("/EldaZo/repository/xua", contentType(RETRIEVE), request(RETRIEVE, PHYSICIAN, retrieve(null, "1.2.3.4.25.3")));
			assertTrue(r.body, r.body.contains("<summary/>"));
		} finally
		{
			rewrite(p, "proxy", "XuaR1RequestPolicy_HandlerInjection.xml", "\"allowNullPatID\" value=\"false\"/><codeItem key=\"allowQueryMetadata\" value=\"true\"/>",
					"\"allowNullPatID\" value=\"true\"/>");
			p.reload();
		}
	}
}
