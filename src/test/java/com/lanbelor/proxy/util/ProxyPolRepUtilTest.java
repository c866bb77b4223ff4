/*
 * Builds a SAAJ SOAP 1.2 body from a string and checks how ProxyPolRepUtil walks it: from the
 * RequestSecurityToken to the SAML assertion, then to its statements, then to the XACML policies
 * and policy sets. The fixture nests the assertion under OnBehalfOf. It adds a PolicySet holding
 * its own Policy, and a second statement of another type holding a Policy, so the expected results
 * are only p1, p2 and s1. A second test uses a body without a token, where the boolean argument
 * decides between null and an exception.
 */
package com.lanbelor.proxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ProxyPolRepUtil finds the XACML policies and policy sets in the SAML assertion of a WS-Trust
 * RequestSecurityToken of a SOAP 1.2 policy repository request. The assertion sits deeper than
 * a direct child of the token; the nested Policy of a PolicySet is not one of the statement's own
 * policies.
 */
public class ProxyPolRepUtilTest {

	/**
	 * The Policy nested in s1 and the Policy in the AuthnStatementType statement are decoys. The
	 * expected counts of two policies and one set exclude both.
	 */
	private static final String ENVELOPE = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'>"
			+ "<env:Header/><env:Body>"
			+ "<wst:RequestSecurityToken xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512'>"
			+ "<wst:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</wst:TokenType>"
			+ "<wst:OnBehalfOf><saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xacml='urn:oasis:names:tc:xacml:2.0:policy:schema:os'>"
			+ "<saml:Issuer>pap</saml:Issuer>"
			+ "<saml:Statement xsi:type='xacml-saml:XACMLPolicyStatementType'>"
			+ "<xacml:Policy PolicyId='p1'/><xacml:Policy PolicyId='p2'/>"
			+ "<xacml:PolicySet PolicySetId='s1'><xacml:Policy PolicyId='nested'/></xacml:PolicySet>"
			+ "</saml:Statement>"
			+ "<saml:Statement xsi:type='saml:AuthnStatementType'><xacml:Policy PolicyId='other'/></saml:Statement>"
			+ "</saml:Assertion></wst:OnBehalfOf></wst:RequestSecurityToken>"
			+ "</env:Body></env:Envelope>";

	private static SOAPBody body(String envelope) throws Exception {
		// parse and write with the XML helpers, then hand the bytes to SAAJ
		Document doc = new XmlReader().read(envelope);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlSerializer().serialize(doc, out);
		MimeHeaders headers = new MimeHeaders();
		// The SOAP 1.2 media type goes into the MIME headers from which SAAJ builds the message,
		// together with the serialized bytes.
		headers.addHeader("Content-Type", "application/soap+xml; charset=UTF-8");
		// saaj-impl's SOAP 1.2 factory by name: an older SAAJ API on the class path looks for the JDK 8 one
		SOAPMessage msg = new SOAPMessageFactory1_2Impl().createMessage(headers, new ByteArrayInputStream(out.toByteArray()));
		// Only the Body element is returned, so the tests hand ProxyPolRepUtil the body rather
		// than the envelope.
		return msg.getSOAPBody();
	}

	@Test
	public void findsPoliciesAndPolicySetsOfTheAssertion() throws Exception {
		SOAPBody body = body(ENVELOPE);

		assertNotNull(ProxyPolRepUtil.getRequestSecurityToken(body, true));
		Element assertion = ProxyPolRepUtil.getAssertionFromRequestSecurityToken(body, true);
		assertEquals("Assertion", assertion.getLocalName());
		// The count is two even though only the first statement holds XACML policies, so this
		// lookup returns every statement of the assertion.
		assertEquals(2, ProxyPolRepUtil.getStatementFromAssertionOfRequestSecurityToken(body, true).size());

		ArrayList<Element> policies = ProxyPolRepUtil.getPolicies(body, true);
		// Two policies in document order. Neither the Policy inside PolicySet s1 nor the one in
		// the second statement is counted.
		assertEquals(2, policies.size());
		assertEquals("p1", policies.get(0).getAttribute("PolicyId"));
		assertEquals("p2", policies.get(1).getAttribute("PolicyId"));

		ArrayList<Element> sets = ProxyPolRepUtil.getPolicySets(body, true);
		assertEquals(1, sets.size());
		assertEquals("s1", sets.get(0).getAttribute("PolicySetId"));
	}

	@Test
	public void missingTokenIsNullOrError() throws Exception {
		SOAPBody body = body("<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<x:Other xmlns:x='urn:x'/></env:Body></env:Envelope>");
		// With false, a missing token yields null instead of an error.
		assertNull(ProxyPolRepUtil.getRequestSecurityToken(body, false));
		try {
			ProxyPolRepUtil.getAssertionFromRequestSecurityToken(body, true);
			fail("a missing RequestSecurityToken must raise an error");
		} catch (Exception e) {
			// The exception message is compared exactly, so changing its wording breaks this test.
			assertEquals("No RequestSecurityToken is available in SoapBody.", e.getMessage());
		}
	}
}
