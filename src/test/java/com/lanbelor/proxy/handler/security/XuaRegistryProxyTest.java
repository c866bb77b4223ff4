/*
 * Posts registry stored queries carrying a signed identity assertion to the XUA registry path of a
 * shared running proxy and checks the filtered answer, refusal of a changed assertion, the tokens
 * forwarded to the registry stub, the ATNA audit, and how code maps, policy files and LDAP service
 * settings alter the decision. The server and test keys come once from @BeforeClass; query()
 * clears the stub, sets REGISTRY_RSP as the registry answer and posts. Tests that change
 * configuration keep the shipped text and restore it in finally, followed by reload, so each test
 * starts from the shipped settings.
 */
package com.lanbelor.proxy.handler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.TestPixManager;
import com.lanbelor.proxy.XuaTestKeys;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.validators.AssertionValidator;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XUA registry proxy of the running proxy (/EldaZo/registry/xua, LDIF Proxy-Service-Registry
 * cn=1, code maps XuaA*_HandlerInjection): a stored query with a signed identity assertion in its
 * WS-Security header is validated, forwarded with the proxy's re-issued tokens, its answer filtered
 * by the patient's XACML policy and audited.
 */
public class XuaRegistryProxyTest
{
	private static final String PATH = "/EldaZo/registry/xua";
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	/**
	 * The action parameter repeats RSQ, the same action the envelope's wsa:Action header carries.
	 */
	private static final String CT = "application/soap+xml; charset=UTF-8; action=\"" + RSQ + "\"";
	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

	private static ProxyTestServer p;
	private static XuaTestKeys keys;

	@BeforeClass
	public static void start() throws Exception
	{
		p = ProxyTestServer.get();
		keys = XuaTestKeys.get();
	}

	static String request(String assertionXml)
	{
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<env:Header><wsa:Action env:mustUnderstand='1'>" + RSQ + "</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:7c1f6e7a-0d52-4c3e-8f5e-000000000011</wsa:MessageID>"
				+ "<wsa:ReplyTo><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>"
				+ "<wsa:To>http://127.0.0.1" + PATH + "</wsa:To>"
				+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd' env:mustUnderstand='1'>"
				+ assertionXml + "</wsse:Security></env:Header>"
				+ "<env:Body><query:AdhocQueryRequest xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
				+ "<query:ResponseOption returnType='LeafClass' returnComposedObjects='true'/>"
				+ "<rim:AdhocQuery id='urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d'>"
				+ "<rim:Slot name='$XDSDocumentEntryPatientId'><rim:ValueList><rim:Value>'4711^^^&amp;1.2.3.4&amp;ISO'</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name='$XDSDocumentEntryStatus'><rim:ValueList><rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')</rim:Value></rim:ValueList></rim:Slot>"
				+ "</rim:AdhocQuery></query:AdhocQueryRequest></env:Body></env:Envelope>";
	}

	/**
	 * The classification id is the entry id, a hyphen and the code, e.g. an entry id ending 0001
	 * with 34133-9 gives an id ending 0001-34133-9.
	 */
	private static String code(String id, String scheme, String code, String codingScheme)
	{
		return "<rim:Classification id='" + id + "-" + code + "' classificationScheme='" + scheme + "' classifiedObject='" + id + "' nodeRepresentation='"
				+ code + "'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>" + codingScheme + "</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
	}

	/**
	 * An approved entry for patient 4711 with the given class code; its uniqueId is 1.2.3.4.5 plus
	 * the code without hyphens, e.g. 34133-9 gives 1.2.3.4.5.341339.
	 */
	private static String doc(String id, String classCode)
	{
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ code(id, "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", classCode, "2.16.840.1.113883.6.1")
				+ code(id, "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", "225732001", "2.16.840.1.113883.6.96")
				+ code(id, "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", "394802001", "2.16.840.1.113883.6.96")
				+ "<rim:ExternalIdentifier id='" + id + "-pid' registryObject='" + id + "' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'"
				+ " value='4711^^^&amp;1.2.3.4&amp;ISO'><rim:Name><rim:LocalizedString value='XDSDocumentEntry.patientId'/></rim:Name></rim:ExternalIdentifier>"
				+ "<rim:ExternalIdentifier id='" + id + "-uid' registryObject='" + id + "' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'"
				+ " value='1.2.3.4.5." + classCode.replace("-", "") + "'><rim:Name><rim:LocalizedString value='XDSDocumentEntry.uniqueId'/></rim:Name></rim:ExternalIdentifier>"
				+ "</rim:ExtrinsicObject>";
	}

	/** the registry's answer: a discharge summary (34133-9) and a consultation note (11488-4) */
	static final String REGISTRY_RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>urn:ihe:iti:2007:RegistryStoredQueryResponse</wsa:Action>"
			+ "<wsa:RelatesTo>urn:uuid:7c1f6e7a-0d52-4c3e-8f5e-000000000011</wsa:RelatesTo></env:Header>"
			+ "<env:Body><query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>"
			+ doc("urn:uuid:aaaaaaaa-0000-4000-8000-000000000001", "34133-9") + doc("urn:uuid:aaaaaaaa-0000-4000-8000-000000000002", "11488-4")
			+ "</rim:RegistryObjectList></query:AdhocQueryResponse></env:Body></env:Envelope>";

	/**
	 * Clearing the stub and setting the answer on each call keeps received("/registry") limited to
	 * this one request.
	 */
	private static ProxyTestServer.Reply query(String role, String purposeOfUse) throws Exception
	{
		p.peer().clear();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);
		return p.post(PATH, CT, request(XuaTestKeys.toXml(keys.identityAssertion("Dr. Who", role, purposeOfUse))));
	}

	private static final String DISCHARGE = "urn:uuid:aaaaaaaa-0000-4000-8000-000000000001";
	private static final String CONSULT_NOTE = "urn:uuid:aaaaaaaa-0000-4000-8000-000000000002";

	/** policy xdsAccessPolicy.xml: a nurse sees no consultation note, a physician (46255001, OpenIAM role doctor) sees both */
	@Test
	public void answerFilteredByPatientPolicy() throws Exception
	{
		// A nurse's query should return the discharge summary without the consultation note under
		// the shipped policy.
		ProxyTestServer.Reply r = query("nurse", "TREATMENT");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(DISCHARGE));
		assertFalse(r.body, r.body.contains(CONSULT_NOTE));

		r = query("46255001", "TREATMENT");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(DISCHARGE) && r.body.contains(CONSULT_NOTE));
	}

	/**
	 * The shipped default policies: emergency access (emergencyPolicyStrategy) goes by
	 * permitAllPolicy.xml; with denyAllPolicy.xml every document is refused and the caller gets the
	 * insufficient rights error.
	 */
	@Test
	public void permitAllAndDenyAllPolicies() throws Exception
	{
		// Purpose of use EMERGENCY lets even a nurse see both documents.
		ProxyTestServer.Reply r = query("nurse", "EMERGENCY");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(DISCHARGE) && r.body.contains(CONSULT_NOTE));

		String cm = "XuaA3PolicyResolver_HandlerInjection.xml";
		// The shipped code map is read first so finally can write back exactly the same text.
		String shipped = new String(java.nio.file.Files.readAllBytes(new java.io.File(p.configDir(), "codemaps/proxy/" + cm).toPath()), "UTF-8");
		try
		{
			// If the search text is not in the shipped file, the map is written unchanged and the
			// Deny checks below fail.
			p.writeCodeMap("proxy", cm, shipped.replace("FS_POLICY:xdsAccessPolicy.xml", "FS_POLICY:denyAllPolicy.xml"));
			p.reload();
			r = query("physician", "TREATMENT");
			assertFalse(r.body, r.body.contains("ExtrinsicObject"));
			assertTrue(r.body, r.body.contains("ResponseStatusType:Failure") && r.body.contains("INSUFFICIENT RIGHTS"));
			// The failure answer lists each refused entry id followed by =Deny.
			assertTrue(r.body, r.body.contains(DISCHARGE + "=Deny") && r.body.contains(CONSULT_NOTE + "=Deny"));
		}
		finally
		{
			p.writeCodeMap("proxy", cm, shipped);
			p.reload();
		}
	}

	/** a signed identity assertion is accepted; the same with a changed subject is refused */
	@Test
	public void assertionValidatedAndBrokenSignatureRefused() throws Exception
	{
		String assertion = XuaTestKeys.toXml(keys.identityAssertion("Dr. Who", "physician", "TREATMENT"));
		p.peer().clear();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);
		ProxyTestServer.Reply r = p.post(PATH, CT, request(assertion));
		assertEquals(r.toString(), 200, r.status);
		// One forwarded request shows the valid assertion passed and the query went on to the
		// registry.
		assertEquals(1, p.peer().received("/registry").size());

		p.peer().clear();
		// The subject is changed after signing, so the signature no longer covers the content; the
		// next assertion makes sure the replace really changed something, otherwise the test would
		// prove nothing.
		String broken = assertion.replace(">Dr. Who<", ">Dr. No<");
		assertFalse(broken.equals(assertion));
		r = p.post(PATH, CT, request(broken));
		assertTrue(r.toString(), r.body.contains("Fault"));
		assertTrue(r.body, r.body.toLowerCase().contains("signature"));
		// The refused request must not reach the registry stub.
		assertEquals(0, p.peer().received("/registry").size());
	}

	/**
	 * The registry gets the proxy's own tokens: an identity assertion re-issued and signed with the
	 * proxy's issuer key, and an authorization assertion carrying the patient's policy.
	 */
	@Test
	public void forwardedWithTokensIssuedAndSignedByProxy() throws Exception
	{
		ProxyTestServer.Reply r = query("physician", "TREATMENT");
		assertEquals(r.toString(), 200, r.status);
		Document fw = parse(p.peer().received("/registry").get(0).text());
		NodeList nl = fw.getElementsByTagNameNS(SAML, "Assertion");
		// Exactly two SAML assertions are forwarded: the re-issued identity assertion first, then
		// the authorization assertion.
		assertEquals(2, nl.getLength());
		Assertion authn = (Assertion) SAML2Utils.fromElement((Element) nl.item(0));
		assertEquals("urn:eldazo:sts:127.0.0.1", authn.getIssuer().getValue());
		// The re-issued assertion names the proxy path as its subject, while the XSPA subject
		// attribute keeps the caller from the incoming assertion.
		assertEquals(PATH, authn.getSubject().getNameID().getValue());
		assertEquals("Dr. Who", SAML2Utils.getXSPASubject(authn));
		// validateSignature is expected to return the certificate that verified the signature,
		// here the proxy's.
		assertEquals(keys.proxyCert, AssertionValidator.validateSignature(authn, new java.security.cert.X509Certificate[] { keys.proxyCert }));
		Assertion authz = (Assertion) SAML2Utils.fromElement((Element) nl.item(1));
		AssertionValidator.validateSignature(authz, new java.security.cert.X509Certificate[] { keys.proxyCert });
		// The authorization assertion must carry a single XACML 2.0 PolicySet, whose policy set id
		// appears in the forwarded text.
		assertEquals(1, ((Element) nl.item(1)).getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "PolicySet").getLength());
		assertTrue(p.peer().received("/registry").get(0).text().contains("urn:spirit:eldazo:policyset:xdsAccess"));
	}

	/** the ATNA audit of the query names the assertion's user as human requestor */
	@Test
	public void atnaAuditNamesAssertionUser() throws Exception
	{
		final List<String> audits = new ArrayList<String>();
		Logger atna = Logger.getLogger("ATNA.XdsRegistryProxy/RegistryXUA");
		// Keeps each logged message as a string, so no layout is needed and close has nothing to
		// release.
		AppenderSkeleton a = new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent e)
			{
				audits.add(String.valueOf(e.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		// The logger's level is saved and raised to INFO for the query, then restored with the
		// appender removed in finally.
		Level level = atna.getLevel();
		atna.setLevel(Level.INFO);
		atna.addAppender(a);
		try
		{
			ProxyTestServer.Reply r = query("nurse", "TREATMENT");
			assertEquals(r.toString(), 200, r.status);
		}
		finally
		{
			atna.removeAppender(a);
			atna.setLevel(level);
		}
		// Exactly one audit event for one query, parsed as XML to inspect its participants.
		assertEquals(audits.toString(), 1, audits.size());
		Document audit = parse(audits.get(0));
		NodeList ap = audit.getElementsByTagName("ActiveParticipant");
		boolean requestor = false;
		// ORs over all ActiveParticipant elements, so one participant with that UserID and
		// UserIsRequestor true is enough.
		for (int i = 0; i < ap.getLength(); i++)
			requestor |= "Dr. Who".equals(((Element) ap.item(i)).getAttribute("UserID"))
					&& "true".equals(((Element) ap.item(i)).getAttribute("UserIsRequestor"));
		assertTrue(audits.get(0), requestor);
		// The audit carries the patient ID in its XML-escaped form.
		assertTrue(audits.get(0), audits.get(0).contains("4711^^^&amp;1.2.3.4&amp;ISO"));
	}

	/** a date attribute (reader 9) of a slot that the document entries lack is left out */
	@Test
	public void absentDateSlotAttributeLeftOut() throws Exception
	{
		String cm = "XuaA6QueryIntercept_DocAttributes.xml";
		String shipped = new String(Files.readAllBytes(new File(p.configDir(), "codemaps/proxy/" + cm).toPath()), "UTF-8");
		try
		{
			// Adds a serviceStartTime item with codingScheme 9 before the closing codeMap tag; the
			// query must still succeed though the entries have no such slot.
			p.writeCodeMap("proxy", cm, shipped.replace("</codeMap>",
					"<codeItem key=\"serviceStartTime\" value=\"urn:ihe:iti:xds-b:2007:service-start-time\" codingScheme=\"9\"/></codeMap>"));
			p.reload();
			ProxyTestServer.Reply r = query("nurse", "TREATMENT");
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && r.body.contains(DISCHARGE));
		}
		finally
		{
			p.writeCodeMap("proxy", cm, shipped);
			p.reload();
		}
	}

	/** the token's organization maps to no PI domain: the default mode finds no IDs, the next strategy the policy */
	@Test
	public void organizationWithoutPiDomainUsesDefaultMode() throws Exception
	{
		// One patient ID, strategy TOKEN_ORG then the shipped file policy, and an organization
		// item with no domain value, so the nurse sees what the shipped policy allows.
		ProxyTestServer.Reply r = queryWithPix("4711^^^&1.2.3.4&ISO", "TOKEN_ORG,FS_POLICY:xdsAccessPolicy.xml", "<codeItem key=\"1.2.3.4\"/>");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && r.body.contains(DISCHARGE));
		assertFalse(r.body, r.body.contains(CONSULT_NOTE));
	}

	/**
	 * Two PIX lookups of one request: ORGID_XPID_MAP keeps the ID of namespace AFFDOM (policy
	 * denyAll), the next DOM_LIST lookup still gets both IDs (the other's policy permitAll).
	 */
	@Test
	public void secondPixLookupGetsAllIDs() throws Exception
	{
		File policies = new File(p.configDir(), "policies");
		// Per-patient policy files named ID-assigning authority: 4711 gets denyAll, 4712
		// permitAll, and both are deleted in finally.
		File deny = new File(policies, "4711-1.2.3.4.xml");
		File permit = new File(policies, "4712-1.2.3.4.xml");
		Files.copy(new File(policies, "denyAllPolicy.xml").toPath(), deny.toPath());
		Files.copy(new File(policies, "permitAllPolicy.xml").toPath(), permit.toPath());
		try
		{
			// The PIX stub answers two IDs separated by ~; with permit-overrides the permit for
			// 4712 outweighs the deny for 4711, so both documents are expected.
			ProxyTestServer.Reply r = queryWithPix("4711^^^AFFDOM&1.2.3.4&ISO~4712^^^HOSP&1.2.3.4&ISO", "DOMAIN_LINK:A:FS_POLICY,DOMAIN_LINK:B:FS_POLICY",
					"<codeItem key=\"DOMAIN_LINK:A:FS_POLICY\" value=\"ORGID_XPID_MAP:2.999.1.1\"/><codeItem key=\"DOMAIN_LINK:B:FS_POLICY\" value=\"DOM_LIST:1.2.3.4\"/>");
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success") && r.body.contains(DISCHARGE) && r.body.contains(CONSULT_NOTE));
		}
		finally
		{
			deny.delete();
			permit.delete();
		}
	}

	/**
	 * A nurse's query with the service asking the PIX manager (answering pid3), the policy resolver
	 * strategy (policies combined permit-overrides) and ProxyOrganizationToDomains items given.
	 */
	private static ProxyTestServer.Reply queryWithPix(String pid3, String strategy, String orgToDomains) throws Exception
	{
		// The proxy service entry in the test LDAP whose cfgElement is switched from no_connection
		// to PixManager and switched back in finally.
		String dn = "cn=1,ou=Proxy-Service-Registry,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
		String cm = "XuaA3PolicyResolver_HandlerInjection.xml";
		String shipped = new String(Files.readAllBytes(new File(p.configDir(), "codemaps/proxy/" + cm).toPath()), "UTF-8");
		File orgs = p.writeCodeMap("proxy", "ProxyOrganizationToDomains.xml", "<codeMap name=\"ProxyOrganizationToDomains\">" + orgToDomains + "</codeMap>");
		// Replaces the shipped strategy value and adds permit-overrides as the policy combining
		// algorithm.
		p.writeCodeMap("proxy", cm, shipped.replace("\"FS_POLICY:xdsAccessPolicy.xml\"/>",
				"\"" + strategy + "\"/><codeItem key=\"policyCombiningAlgorithm\" value=\"permit-overrides\"/>"));
		p.ldap().modify(dn, new Modification(ModificationType.DELETE, "cfgElement", "ProxyPixQueryCfg=no_connection"),
				new Modification(ModificationType.ADD, "cfgElement", "ProxyPixQueryCfg=PixManager"));
		// The PIX stub is closed when the query returns, before the finally block restores LDAP
		// and code maps and reloads.
		try (TestPixManager pix = new TestPixManager(p, pid3))
		{
			return query("nurse", "TREATMENT");
		}
		finally
		{
			p.ldap().modify(dn, new Modification(ModificationType.DELETE, "cfgElement", "ProxyPixQueryCfg=PixManager"),
					new Modification(ModificationType.ADD, "cfgElement", "ProxyPixQueryCfg=no_connection"));
			orgs.delete();
			p.writeCodeMap("proxy", cm, shipped);
			p.reload();
		}
	}

	static Document parse(String xml) throws Exception
	{
		// Namespace awareness is needed for the getElementsByTagNameNS lookups on parsed
		// documents.
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
