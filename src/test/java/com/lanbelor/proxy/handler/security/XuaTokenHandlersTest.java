/*
 * Checks the XUA token handlers, each mounted on its own registry service, by posting stored
 * queries and inspecting what reaches the peer. start points the XUA settings' token service at
 * the peer before any test runs. registry() resets the peer and primes the canned registry answer
 * at the start of each test. referring builds signed assertions that point at an identity
 * assertion through an advice reference; the treatment test combines these into valid and
 * incomplete requests.
 */
package com.lanbelor.proxy.handler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;
import org.opensaml.xml.Configuration;

/**
 * The XUA token handlers of the running proxy on registry services of their own (LDIF
 * Proxy-Service-Registry cn=33-35): the dummy token of the proxy for requests without assertion
 * (/EldaZo/registry/dummytoken, a request's own assertion is kept), the tokens of an upstream proxy validated remotely (identity, at
 * the security token service $PEER_URL/sts) and locally (authorization with its policy,
 * /EldaZo/registry/upstream), and the treatment assertions TRC and PoT
 * (/EldaZo/registry/treatment).
 */
public class XuaTokenHandlersTest
{
	private static final String CT = "application/soap+xml; charset=UTF-8; action=\"urn:ihe:iti:2007:RegistryStoredQuery\"";
	private static final String SOAP = "application/soap+xml; charset=UTF-8";

	private static ProxyTestServer p;
	private static XuaTestKeys keys;

	@BeforeClass
	public static void start() throws Exception
	{
		p = ProxyTestServer.get();
		keys = XuaTestKeys.get();
		// the security token service of the XUA settings is the test's peer
		File f = new File(p.configDir(), "xua/ServerXUAConfiguration.properties");
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("http://127.0.0.1:18080", p.peer().url())
				.getBytes(StandardCharsets.UTF_8));
		ServerXUAConfiguration.getInstance().reloadConfiguration();
	}

	/**
	 * Clearing first makes every index and count below relative to the current test; other
	 * answers, such as the token service's, must be primed after this call.
	 */
	private static void registry()
	{
		p.peer().clear();
		p.peer().answer("/registry", SOAP, XuaRegistryProxyTest.REGISTRY_RSP);
	}

	@Test
	public void ownAssertionKeptElseDummyToken() throws Exception
	{
		registry();
		// The first post carries the caller's assertion and the second none; the peer records them
		// in that order, at index 0 and 1.
		p.post("/EldaZo/registry/dummytoken", CT, XuaRegistryProxyTest.request(XuaTestKeys.toXml(keys.identityAssertion("Nurse", "106292003", "TREATMENT"))));
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/dummytoken", CT, XuaRegistryProxyTest.request(""));

		assertEquals(r.toString(), 200, r.status);
		String own = p.peer().received("/registry").get(0).text();
		// The caller's assertion passes through unchanged, with its user and role, and no system
		// token is added.
		assertTrue(own, own.contains(">dr.who</saml2:NameID>") && own.contains("106292003") && !own.contains("eldazo-system"));
		String fw = p.peer().received("/registry").get(1).text();
		// The empty request gets the proxy's system token, issued under the proxy's own issuer
		// name.
		assertTrue(fw, fw.contains(">eldazo-system</saml2:NameID>") && fw.contains(">urn:eldazo:sts:127.0.0.1</saml2:Issuer>"));
	}

	@Test
	public void upstreamTokensValidatedRemotelyAndLocally() throws Exception
	{
		registry();
		// Gets a message as an upstream proxy would forward it: the XUA service's output with its
		// re-issued tokens.
		p.post("/EldaZo/registry/xua", CT, XuaRegistryProxyTest.request(XuaTestKeys.toXml(keys.identityAssertion("Dr. Who", "46255001", "TREATMENT"))));
		String upstream = p.peer().received("/registry").get(0).text();
		// Clears the peer, so the one registry forward counted below comes only from the upstream
		// service.
		registry();
		String wst = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
		// The token service answers that the token is valid, so the remote identity check passes.
		p.peer().answer("/sts", SOAP, "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body><wst:RequestSecurityTokenResponse xmlns:wst='"
				+ wst + "'><wst:Status><wst:Code>" + wst + "/status/valid</wst:Code></wst:Status></wst:RequestSecurityTokenResponse></env:Body></env:Envelope>");

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/upstream", CT, upstream);

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		assertEquals(1, p.peer().received("/registry").size());
		// The identity token was sent to the token service for validation and not only checked
		// locally.
		assertTrue(p.peer().received("/sts").get(0).text().contains("ValidateTarget"));
	}

	/** an assertion of Dr. Who's identity provider referring to his identity assertion (with a patient: TRC, else PoT) */
	private static String referring(Assertion identity, String patient) throws Exception
	{
		// An anonymous subclass is used so the inherited helpers can be called. Its instance
		// initializer builds and signs the assertion during construction, and getSignedElement
		// returns the result afterwards.
		XSPASignedTokenIssuer is = new XSPASignedTokenIssuer(new ArchiveLogMessage(new Action("XuaTokenHandlersTest"), "test"))
		{
			{
				Assertion a = createBaseAssertion(XuaTestKeys.IDP, "dr.who", null, null, 10, null);
				Advice adv = (Advice) Configuration.getBuilderFactory().getBuilder(Advice.DEFAULT_ELEMENT_NAME).buildObject(Advice.DEFAULT_ELEMENT_NAME);
				AssertionIDRef ref = (AssertionIDRef) Configuration.getBuilderFactory().getBuilder(AssertionIDRef.DEFAULT_ELEMENT_NAME)
						.buildObject(AssertionIDRef.DEFAULT_ELEMENT_NAME);
				// The advice reference carries the identity assertion's ID, which is what ties
				// this assertion to that identity.
				ref.setAssertionID(identity.getID());
				adv.getAssertionIDReferences().add(ref);
				a.setAdvice(adv);
				addAttribute(a.getAttributeStatements().get(0), SAML2Utils.XACML_RESOURCE_ID, patient);
				// With a patient, the resource ID and TREATMENT purpose are set, giving a TRC;
				// without one, both are passed as null, giving a PoT.
				addAttribute(a.getAttributeStatements().get(0), SAML2Utils.XSPA_PURPOSE_OF_USE, patient == null ? null : "TREATMENT");
				sign(a, keys.idpCert, keys.idpKeys.getPrivate());
			}
		};
		return XuaTestKeys.toXml(is.getSignedElement());
	}

	@Test
	public void treatmentAssertionsRequired() throws Exception
	{
		registry();
		org.w3c.dom.Element idElem = keys.identityAssertion("Dr. Who", "46255001", "TREATMENT");
		String id = XuaTestKeys.toXml(idElem);
		Assertion identity = (Assertion) SAML2Utils.fromElement(idElem);
		String trc = referring(identity, "4711^^^&1.2.3.4&ISO");
		String pot = referring(identity, null);

		// Identity plus TRC plus PoT is the complete set, so the query is forwarded and succeeds.
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/treatment", CT, XuaRegistryProxyTest.request(id + trc + pot));
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));

		// Without the TRC, the handler faults with TRC == NULL before forwarding.
		r = p.post("/EldaZo/registry/treatment", CT, XuaRegistryProxyTest.request(id + pot));
		assertTrue(r.body, r.body.contains("Fault") && r.body.contains("TRC == NULL"));
		// Only the complete request reached the registry.
		assertEquals(1, p.peer().received("/registry").size());
	}
}
