/*
 * Builds a Base64-encoded, URL-encoded AuthnRequest that names ACS as its consumer URL and sends
 * it with an IAM_PARAM cookie. The test then pulls the SAMLResponse value out of the returned HTML
 * form and parses it with a namespace-aware DOM. SAML2Utils turns the embedded assertion into an
 * OpenSAML object, whose signature is checked against the proxy certificate from XuaTestKeys.
 * XuaTestKeys.get() is called even where its keys go unused, so whatever it sets up happens before
 * the request.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.validators.AssertionValidator;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * The OpenIAM bridge of the running proxy (/EldaZo/OpenIAMProxy): the user of the IAM_PARAM
 * cookie and the SAML AuthnRequest of the service provider become an XSPA identity assertion,
 * signed with the proxy's issuer key, in a SAML response that an auto-submitting form posts to the
 * AssertionConsumerServiceURL.
 */
public class OpenIAMProxyServiceTest
{
	/**
	 * Only compared with the form action and the response's Destination; nothing here connects to
	 * it.
	 */
	static final String ACS = "http://127.0.0.1:9/sp/acs";

	static String samlRequest() throws Exception
	{
		String rq = "<samlp:AuthnRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
				+ " ID='_req-42' Version='2.0' IssueInstant='2016-07-24T10:00:00Z' AssertionConsumerServiceURL='" + ACS + "'>"
				+ "<saml:Issuer>urn:test:sp</saml:Issuer></samlp:AuthnRequest>";
		// Base64 of the UTF-8 XML, then URL-encoded so that the '+', '/' and '=' of Base64 survive
		// in the query string.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(rq.getBytes(StandardCharsets.UTF_8)), "UTF-8");
	}

	static ProxyTestServer.Reply call(String cookie) throws Exception
	{
		// The arguments are method, path, content type, body and then a header name and value; a
		// GET passes null for type and body and sends the cookie as a raw Cookie header.
		return ProxyTestServer.get().call("GET", "/EldaZo/OpenIAMProxy?SAMLRequest=" + samlRequest(), null, null, "Cookie", cookie);
	}

	@Test
	public void cookieAndAuthnRequestGiveSignedAssertionForm() throws Exception
	{
		XuaTestKeys keys = XuaTestKeys.get();
		// The cookie value is itself a '&'-joined key=value list; userid, fullname, role and
		// organizationoid feed the assertion checks below.
		ProxyTestServer.Reply r = call("IAM_PARAM=userid=jdoe&fullname=John.Doe&role=doctor&organization=TestClinic&organizationoid=1.2.3.4"
				+ "&firstname=John&secondname=Doe");

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("<form action=\"" + ACS + "\" method=\"post\">"));
		Matcher m = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(r.body);
		assertTrue(r.body, m.find());
		byte[] xml = Base64.getDecoder().decode(m.group(1));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getLocalName and getElementsByTagNameNS below;
		// without it, the local name would be null and no Assertion would be found.
		f.setNamespaceAware(true);
		Element rsp = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		assertEquals("Response", rsp.getLocalName());
		// InResponseTo must echo _req-42, the ID of the AuthnRequest, tying the response to that
		// request.
		assertEquals("_req-42", rsp.getAttribute("InResponseTo"));
		assertEquals(ACS, rsp.getAttribute("Destination"));

		Element a = (Element) rsp.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		Assertion assertion = (Assertion) SAML2Utils.fromElement(a);
		// The validator returns the certificate that verified the signature; equality with
		// proxyCert shows that the proxy's key signed the assertion.
		assertEquals(keys.proxyCert, AssertionValidator.validateSignature(assertion, new X509Certificate[] { keys.proxyCert }));
		assertEquals("urn:eldazo:sts:127.0.0.1", assertion.getIssuer().getValue());
		assertEquals("John.Doe", SAML2Utils.getXSPASubject(assertion));
		assertEquals("46255001", SAML2Utils.getRole(assertion)); // doctor, saml/roleMapping.xml
		assertEquals("1.2.3.4", SAML2Utils.getOrganizationID(assertion));
		// The NameID only has to contain the user ID, not equal it.
		assertTrue(assertion.getSubject().getNameID().getValue(), assertion.getSubject().getNameID().getValue().contains("jdoe"));
	}

	/**
	 * no assertion for a cookie without user (the servlet refuses it; EldaZoFilter, in front of
	 * every servlet, logs the error and answers with an empty page)
	 */
	@Test
	public void cookieWithoutUserRefused() throws Exception
	{
		XuaTestKeys.get();
		// Without userid the body must lack any SAMLResponse field; the status is not checked.
		ProxyTestServer.Reply r = call("IAM_PARAM=fullname=John.Doe&role=doctor");
		assertFalse(r.toString(), r.body.contains("SAMLResponse"));
	}
}
