/*
 * Posts the same registry stored query, carrying a signed identity assertion in its WS-Security
 * header, to the proxy's pdp endpoint twice. Both times the registry answer is the same, and only
 * the canned decision from the policy repository changes. query builds the request and decision
 * builds the response the peer returns. The peer is cleared first, so the first request recorded
 * at /polrep is the one this test caused.
 */
package com.lanbelor.proxy.handler.intercept;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;

import org.junit.Test;

/**
 * The policy repository's PDP decides on stored query answers (/EldaZo/registry/pdp, code map
 * PdpDecision, AuthorizationDecisionManagerRegistryProxy): the XACML request (assertion subject,
 * document of the answer) and the patient's policy reach $PEER_URL/polrep; Permit passes the answer,
 * Deny refuses it.
 */
public class AuthorizationDecisionManagerTest
{
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";

	/**
	 * Wraps d as the Decision of a single XACML Result inside a successful SAML response in a SOAP
	 * 1.2 envelope. d is inserted unescaped, so it must be plain text such as Permit or Deny.
	 */
	private static String decision(String d)
	{
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body><samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
				+ " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'><samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
				+ "<saml:Assertion><saml:Statement><xacml-context:Response xmlns:xacml-context='urn:oasis:names:tc:xacml:2.0:context:schema:os'><xacml-context:Result>"
				+ "<xacml-context:Decision>" + d + "</xacml-context:Decision></xacml-context:Result></xacml-context:Response></saml:Statement></saml:Assertion>"
				+ "</samlp:Response></env:Body></env:Envelope>";
	}

	private static ProxyTestServer.Reply query(ProxyTestServer p) throws Exception
	{
		String assertion = XuaTestKeys.toXml(XuaTestKeys.get().identityAssertion("Dr. Who", "physician", "TREATMENT"));
		// The assertion is spliced in by replacing the closing header tag. The generated request
		// must therefore contain exactly that </soap:Header> text, and String.replace acts on
		// every occurrence of it.
		return p.post("/EldaZo/registry/pdp", contentType(RSQ), request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null))
				.replace("</soap:Header>", "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" + assertion
						+ "</wsse:Security></soap:Header>"));
	}

	@Test
	public void answerOnlyOnPermit() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		p.peer().answer("/registry", "application/soap+xml", queryAnswer(stableEntry(1, PID, "1.2.3.4.27.1", null)));
		p.peer().answer("/polrep", "application/soap+xml", decision("Permit"));
		ProxyTestServer.Reply r = query(p);
		assertTrue(r.body, r.body.contains("1.2.3.4.27.1"));
		String rq = p.peer().received("/polrep").get(0).text();
		// The XACML request must name the policy set, the document's unique id as element text and
		// the user id. This shows the proxy built it from both the registry answer and the
		// assertion.
		assertTrue(rq, rq.contains("XACMLAuthzDecisionQuery") && rq.contains("urn:spirit:eldazo:policyset:xdsAccess") && rq.contains(">1.2.3.4.27.1<") && rq.contains(">dr.who<"));

		p.peer().answer("/polrep", "application/soap+xml", decision("Deny"));
		r = query(p);
		assertFalse(r.body, r.body.contains("1.2.3.4.27.1"));
		assertTrue(r.body, r.body.contains("PERMISSION DENIED"));
	}
}
