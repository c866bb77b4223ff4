/*
 * Tests the proxy's consent enforcement end to end against a test server whose peer stands in for
 * the registry, the repository and the policy repository. Each test scripts peer answers, posts a
 * request carrying a signed identity assertion in the WS-Security header, and checks which
 * document unique IDs survive in the reply. The second test first registers an extra repository
 * service in LDAP and reloads the proxy. It must then remove that entry and reload again.
 */
package com.lanbelor.proxy.handler.intercept;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.MTOM;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.retrieve;
import static com.lanbelor.proxy.server.XdsMessages.retrieveAnswerMtom;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;

import java.util.Base64;

import org.junit.Test;

/**
 * Consent2Share (/EldaZo/registry/c2s, code map C2SEnforcement, C2SDocumentEnforcement): of a
 * stored query answer the document of an author under 42 CFR Part 2 (npi-mappings.xml) is removed,
 * the request naming no recipient; the other document is decided by the patient's consent from the
 * policy repository, which permits; a denying consent removes all of the patient's documents.
 */
public class C2SDocumentEnforcementTest
{
	/**
	 * Action URIs, used both to build the SOAP request and to derive its content type.
	 */
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";

	static String authored(int n, String uid, String npi)
	{
		// The entry number is zero-padded to eleven digits, so n=1 gives an id ending in
		// 00000000001, and the id plus "1" below ends in 000000000011.
		String id = String.format("urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-%011d", n);
		// Inserts an author classification just before the closing ExtrinsicObject tag, so the npi
		// appears as the authorPerson value of that entry.
		return stableEntry(n, PID, uid, null).replace("</rim:ExtrinsicObject>", "<rim:Classification classificationScheme='urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d'"
				+ " classifiedObject='" + id + "1' id='" + id + "5' nodeRepresentation=''><rim:Slot name='authorPerson'><rim:ValueList><rim:Value>" + npi
				+ "</rim:Value></rim:ValueList></rim:Slot></rim:Classification></rim:ExtrinsicObject>");
	}

	/**
	 * Builds a SOAP SAML response holding one policy whose only rule permits with an empty target.
	 * Callers swap Permit for Deny by plain text replacement.
	 */
	static String consent(String policyId)
	{
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body><samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
				+ " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'><samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
				+ "<saml:Assertion><saml:Statement><Policy xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicyId='" + policyId + "'"
				+ " RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'><Target/><Rule RuleId='share' Effect='Permit'><Target/></Rule>"
				+ "</Policy></saml:Statement></saml:Assertion></samlp:Response></env:Body></env:Envelope>";
	}

	@Test
	public void part2DocumentRemovedConsentedKept() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Clearing the peer first makes received("/polrep").get(0) below refer to this test's
		// request.
		p.peer().clear();
		// Document 28.1 is authored by 2222222222 and 28.2 by 1111111111. The assertions below
		// expect only 28.1 to survive.
		p.peer().answer("/registry", "application/soap+xml", queryAnswer(authored(1, "1.2.3.4.28.1", "2222222222") + authored(2, "1.2.3.4.28.2", "1111111111")));
		// The expected consent id is PID with "^^^" turned into ":", ASCII-encoded and then
		// Base64-encoded behind a fixed prefix.
		String consentId = "urn:2014:cs:" + Base64.getEncoder().encodeToString(PID.replace("^^^", ":").getBytes("ASCII"));
		p.peer().answer("/polrep", "application/soap+xml", consent(consentId));

		String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT"));
		// Places the assertion in a wsse:Security element just before the closing SOAP header.
		String rq = request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)).replace("</soap:Header>",
				"<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion + "</wsse:Security></soap:Header>");
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/c2s", contentType(RSQ), rq);

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("1.2.3.4.28.1"));
		assertFalse(r.body, r.body.contains("1.2.3.4.28.2"));
		// Checks that the proxy asked the policy repository for exactly this consent id.
		assertTrue(p.peer().received("/polrep").get(0).text().contains(consentId));

		// a denying consent removes every document of the patient
		p.peer().answer("/registry", "application/soap+xml", queryAnswer(authored(3, "1.2.3.4.28.3", "2222222222") + authored(4, "1.2.3.4.28.4", "2222222222")));
		p.peer().answer("/polrep", "application/soap+xml", consent(consentId).replace("Effect='Permit'", "Effect='Deny'"));
		r = p.post("/EldaZo/registry/c2s", contentType(RSQ), rq);
		// Both documents here are authored by 2222222222, the author whose document was kept
		// above. Under the denying consent the reply must still report Success yet hold neither
		// ID.
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && !r.body.contains("1.2.3.4.28.3") && !r.body.contains("1.2.3.4.28.4"));
	}

	/**
	 * a retrieve (a repository service with C2SEnforcement) of a document whose author is under 42
	 * CFR Part 2, the request naming no recipient, gets no document
	 */
	@Test
	public void part2DocumentRemovedFromRetrieve() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Points the XdsRegistry setting at the test server, so the proxy's registry lookup during
		// a retrieve reaches the scripted peer.
		rewrite(p, "global", "AT_CFG.xml", "\"XdsRegistry\" value=\"http://127.0.0.1:8081", "\"XdsRegistry\" value=\"" + p.baseUrl());
		String dn = "cn=98,ou=Proxy-Service-Repository,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
		// Adds a service for /EldaZo/repository/c2s that forwards to the peer's /repository and
		// runs the two XUA handlers before C2SEnforcement.
		p.ldap().add("dn: " + dn, "objectClass: top", "objectClass: cfgEntry", "cn: 98", "cfgElement: ProxyServiceName=RepositoryC2S",
				"cfgElement: FilterRequestUri=/EldaZo/repository/c2s#", "cfgElement: SimpleDestination=$PEER_URL/repository", "cfgElement: InjectionHandlers=XuaA1Extract",
				"cfgElement: InjectionHandlers=XuaA2Validate", "cfgElement: InjectionHandlers=C2SEnforcement");
		try
		{
			// The new LDAP entry takes effect only after this reload.
			p.reload();
			p.peer().clear();
			// The registry answer names 1111111111 as the author of 28.5, the author whose
			// document is dropped in the query test.
			p.peer().answer("/registry", "application/soap+xml", queryAnswer(authored(5, "1.2.3.4.28.5", "1111111111")));
			p.peer().answer("/repository", MTOM, retrieveAnswerMtom("1.2.3.4.28.5", "<part2note/>"));

			String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT"));
			String rq = request(RETRIEVE, null, retrieve(null, "1.2.3.4.28.5")).replace("</soap:Header>",
					"<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion + "</wsse:Security></soap:Header>");
			ProxyTestServer.Reply r = p.post("/EldaZo/repository/c2s", contentType(RETRIEVE), rq);

			assertEquals(r.toString(), 200, r.status);
			// Neither the document ID nor the MTOM content may appear in the reply.
			assertFalse(r.body, r.body.contains("1.2.3.4.28.5") || r.body.contains("<part2note/>"));
		} finally
		{
			// Deleting the entry and reloading again, even after a failed assertion, keeps the
			// extra service out of later tests.
			p.ldap().delete(dn);
			p.reload();
		}
	}
}
