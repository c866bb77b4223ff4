/*
 * Checks end to end that a SOAP 1.2 XACML policy query posted to /EldaZo/PolRep reaches the peer
 * at /polrep, and that the peer's answer comes back to the caller. The peer gets a canned answer
 * first, then one request is posted. Both sides are inspected afterwards: the reply for the policy
 * set and the success status, and the peer's received list for exactly one forwarded query naming
 * the requested policy set.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The policy repository proxy of the running proxy (/EldaZo/PolRep, LDIF Proxy-Service-PolRep): an
 * XACML policy query (XACML SAML 2.0 profile, "QueryPolicy") is forwarded to the policy repository
 * at $PEER_URL/polrep, whose answer with the policy set reaches the caller.
 */
public class SPolRepProxyServiceTest
{
	/**
	 * The same action appears in the query's header, in the action parameter of the posted content
	 * type and in the canned answer's header, so the proxy sees one action both in HTTP and in the
	 * envelope.
	 */
	static final String ACTION = "http://www.oasis-open.org/committees/security";

	/**
	 * The MessageID here is repeated as RelatesTo in REPOSITORY_RSP; the PolicySetIdReference text
	 * is what the forwarded request is checked for at the end of the test.
	 */
	static final String QUERY = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>" + ACTION + "</wsa:Action><wsa:MessageID>urn:uuid:1b9d2c44-3f6e-4a51-9d0e-000000000021</wsa:MessageID>"
			+ "<wsa:To>http://127.0.0.1/EldaZo/PolRep</wsa:To></env:Header><env:Body>"
			+ "<xacml-samlp:XACMLPolicyQuery xmlns:xacml-samlp='urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol'"
			+ " xmlns:xacml='urn:oasis:names:tc:xacml:2.0:policy:schema:os' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
			+ " ID='_q1' Version='2.0' IssueInstant='2016-07-24T10:00:00Z'><saml:Issuer>test-client</saml:Issuer>"
			+ "<xacml:PolicySetIdReference>4711-1.2.3.4</xacml:PolicySetIdReference></xacml-samlp:XACMLPolicyQuery></env:Body></env:Envelope>";

	/**
	 * InResponseTo names the query's ID _q1. The attributes are single-quoted, while the test
	 * looks for PolicySetId in double quotes, so that check passes only if the proxy re-serializes
	 * the answer instead of passing the bytes through.
	 */
	static final String REPOSITORY_RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>" + ACTION + "</wsa:Action><wsa:RelatesTo>urn:uuid:1b9d2c44-3f6e-4a51-9d0e-000000000021</wsa:RelatesTo></env:Header>"
			+ "<env:Body><samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
			+ " ID='_r1' InResponseTo='_q1' Version='2.0' IssueInstant='2016-07-24T10:00:01Z'>"
			+ "<samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
			+ "<saml:Assertion ID='_a1' Version='2.0' IssueInstant='2016-07-24T10:00:01Z'><saml:Issuer>policy-repository</saml:Issuer>"
			+ "<saml:Statement xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xacml-saml='urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion'"
			+ " xsi:type='xacml-saml:XACMLPolicyStatementType'>"
			+ "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='4711-1.2.3.4'"
			+ " PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target/></PolicySet>"
			+ "</saml:Statement></saml:Assertion></samlp:Response></env:Body></env:Envelope>";

	@Test
	public void queryPolicyForwardedAndAnswered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/polrep", "application/soap+xml; charset=UTF-8", REPOSITORY_RSP);

		ProxyTestServer.Reply r = p.post("/EldaZo/PolRep", "application/soap+xml; charset=UTF-8; action=\"" + ACTION + "\"", QUERY);

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("PolicySetId=\"4711-1.2.3.4\""));
		assertTrue(r.body, r.body.contains("urn:oasis:names:tc:SAML:2.0:status:Success"));
		List<ProxyTestServer.Received> got = p.peer().received("/polrep");
		// Exactly one forwarded request, so a retry or a duplicate forward fails here.
		assertEquals(1, got.size());
		// The value is matched with the element's closing angle brackets, so it must be the
		// reference's text content.
		assertTrue(got.get(0).text(), got.get(0).text().contains("PolicySetIdReference>4711-1.2.3.4<"));
	}
}
