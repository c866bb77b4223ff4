/*
 * Drives the running proxy through NHIN outbound and inbound handling end to end: the registry
 * peer is primed with a canned stored-query answer, requests are posted, and both the proxy's
 * replies and what the peer received are inspected. nhinRequest builds inbound requests as an
 * external gateway would, so the inbound side has a real signature to confirm, and signatureValue
 * extracts that signature for comparison with the reply. The single test depends on its order: the
 * outbound step's forwarded message is reused as inbound input, and peer counts accumulate because
 * the peer is cleared only once.
 */
package com.lanbelor.proxy.handler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.Hl7V3TestMessages;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.security.soap.SoapSecurity;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The NHIN handlers of the running proxy: NhinOut (/EldaZo/registry/nhin) sends the query with an
 * NHIN holder-of-key assertion and a timestamp signed with the proxy's issuer key; NhinIn1Validate
 * checks such a request (/EldaZo/registry/nhinin, /EldaZo/XCPD/nhin) and the answer gets a
 * SignatureConfirmation of its signature and a timestamp (NhinIn2Confirm, NhinXcpdTimestamp).
 */
public class NhinHandlersTest
{
	private static final String SOAP = "application/soap+xml; charset=UTF-8";
	/**
	 * SOAP 1.2 carries the action as a content type parameter, so requests use this value while
	 * the peer's canned answers use plain SOAP.
	 */
	private static final String CT = SOAP + "; action=\"urn:ihe:iti:2007:RegistryStoredQuery\"";
	private static final String XCPD = "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery";

	/** the envelope with the identity provider's signed NHIN assertion and a timestamp signed with its key */
	private static String nhinRequest(XuaTestKeys keys, String envelope) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, elements get no namespace URI, and the later
		// namespace-qualified lookups and signature processing would not find them.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(envelope.getBytes("UTF-8")));
		NHIN_TokenIssuer issuer = new NHIN_TokenIssuer(new ArchiveLogMessage(new Action("NhinHandlersTest"), "test"));
		// issueNHIN yields a DOM element; it is turned into an OpenSAML Assertion because both
		// sign and signSoapNHIN take the Assertion object.
		Assertion a = (Assertion) SAML2Utils.fromElement(issuer.issueNHIN("CN=dr.who", "Dr. Who", "46255001", "Test Clinic", "1.2.3.4", "TREATMENT", null,
				"4711^^^&1.2.3.4&ISO", keys.idpCert, "http://127.0.0.1/EldaZo", "Execute"));
		Element signed = issuer.sign(a, keys.idpCert, keys.idpKeys.getPrivate());
		SoapSecurity sec = new SoapSecurity();
		// The timestamp must exist before signSoapNHIN runs, because that call is told to sign the
		// Timestamp element in the wsu namespace; 300 is passed as its validity.
		sec.addTimestamp(doc, 300);
		Element header = SoapSecurity.getSecurityHeader(doc);
		// The signed assertion is imported into this document and placed first in the Security
		// header before the message signature is computed over the timestamp.
		header.insertBefore(doc.importNode(signed, true), header.getFirstChild());
		sec.signSoapNHIN(doc, a, keys.idpCert, keys.idpKeys.getPrivate(), "Timestamp", SoapSecurity.WSU_NS);
		return XuaTestKeys.toXml(doc.getDocumentElement());
	}

	private static String signatureValue(String xml)
	{
		// Only the first ds:SignatureValue match is taken, and the test fails with the whole XML
		// as its message if there is none. Whitespace is removed because base64 values may be
		// wrapped, and the reply is compared after its whitespace is stripped too.
		Matcher m = Pattern.compile("<ds:SignatureValue>([^<]+)<").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1).replaceAll("\\s", "");
	}

	@Test
	public void nhinRequestsSentValidatedAndConfirmed() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		XuaTestKeys keys = XuaTestKeys.get();
		// The peer is cleared only here, so the registry count checked later covers all three
		// forwards made in this test.
		p.peer().clear();
		p.peer().answer("/registry", SOAP, XuaRegistryProxyTest.REGISTRY_RSP);

		// out: the caller's identity becomes the proxy's NHIN assertion, the timestamp is signed
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/nhin", CT,
				XuaRegistryProxyTest.request(XuaTestKeys.toXml(keys.identityAssertion("Dr. Who", "46255001", "TREATMENT"))));
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		Document sent = XuaRegistryProxyTest.parse(p.peer().received("/registry").get(0).text());
		// Verification against the proxy certificate shows that the forwarded security header was
		// signed by the proxy, not by the caller's identity provider.
		new SoapSecurity().verifySecurityHeader(sent, keys.proxyCert);
		Assertion nhin = (Assertion) SAML2Utils.fromElement((Element) sent.getElementsByTagNameNS(SoapSecurity.SAML2_NS, "Assertion").item(0));
		assertEquals(NHIN_TokenIssuer.CM_HOLDER_OF_KEY, nhin.getSubject().getSubjectConfirmations().get(0).getMethod());
		assertEquals("4711^^^&1.2.3.4&ISO", SAML2Utils.getResourceID(nhin));
		// what NhinOut sent is taken by NhinIn1Validate
		r = p.post("/EldaZo/registry/nhinin", CT, p.peer().received("/registry").get(0).text());
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && r.body.contains("SignatureConfirmation"));

		// in: a signed NHIN request is forwarded, the answer confirms the request's signature
		String rq = nhinRequest(keys, XuaRegistryProxyTest.request("").replaceFirst("<wsse:Security.*</wsse:Security>", ""));
		r = p.post("/EldaZo/registry/nhinin", CT, rq);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && r.body.contains("Timestamp"));
		// The reply must echo the request's signature value in a Value attribute, which is how the
		// confirmation is tied to this request.
		assertTrue(r.body, r.body.replaceAll("\\s", "").contains("Value=\"" + signatureValue(rq) + "\""));
		// Three registry forwards: the outbound query, the re-posted forward, and the
		// gateway-style request.
		assertEquals(3, p.peer().received("/registry").size());

		// in, XCPD; a request with a changed timestamp is refused
		Hl7V3TestMessages.answer(p, "/xcpd", "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery", "PRPA_IN201306UV02");
		rq = nhinRequest(keys, Hl7V3TestMessages.soap(XCPD, "http://127.0.0.1/EldaZo/XCPD/nhin", Hl7V3TestMessages.message("PRPA_IN201305UV02")));
		r = p.post("/EldaZo/XCPD/nhin", SOAP + "; action=\"" + XCPD + "\"", rq);
		assertTrue(r.body, r.body.contains("PRPA_IN201306UV02") && r.body.contains("Timestamp"));
		assertTrue(r.body, r.body.replaceAll("\\s", "").contains("Value=\"" + signatureValue(rq) + "\""));
		// Changing the first digit of Expires after signing breaks the signature over the
		// timestamp. If Expires did not start with 2, nothing would be replaced, the request would
		// pass, and the next assertion would fail.
		r = p.post("/EldaZo/XCPD/nhin", SOAP + "; action=\"" + XCPD + "\"", rq.replaceFirst("<wsu:Expires>2", "<wsu:Expires>3"));
		assertTrue(r.body, r.body.contains("wsse:InvalidSecurity"));
		// Only the first XCPD request reached the peer; the tampered one was refused before
		// forwarding.
		assertEquals(1, p.peer().received("/xcpd").size());
	}
}
