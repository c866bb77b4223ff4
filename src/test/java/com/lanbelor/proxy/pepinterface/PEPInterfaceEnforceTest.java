/*
 * Checks the XACML decisions that PEPInterface writes onto each resource of an
 * InterceptorResourceList, on both the sunXACML and the herasaf enforcement path. A signed XSPA
 * assertion is issued once per class from a freshly generated key pair and a self-signed
 * certificate, and every test shares it through a static field. Each test builds a new list of two
 * documents and wraps its rules in a PolicySet. It then calls an enforce method and reads
 * isAllowed and the outcome back from the same list, which the call changes in place.
 */
package com.lanbelor.proxy.pepinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Access control of XDS resources through PEPInterface (the proxy's PEP): a signed identity
 * assertion, a resource list of one patient and an XACML 2.0 policy set; the decision of the
 * PDP is written on each resource.
 */
public class PEPInterfaceEnforceTest
{
	private static final String POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	/**
	 * Set once in issueToken and only read afterwards. Its "physician" value is what the role rule
	 * of PHYSICIAN_NOT_CONSULT_NOTES has to match for doc-1 to be permitted.
	 */
	private static Element assertion;

	@BeforeClass
	public static void issueToken() throws Exception
	{
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		// The certificate is valid from one minute ago (60000 ms) until one hour ahead (3600000
		// ms), so a small clock difference does not make it not yet valid.
		X509Certificate cert = new X509CertificateCreator().generateSelfSignedCertificate("CN=test-sts",
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), kp);
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(log());
		issuer.issue("urn:test:sts", "dr.who", 10, new String[] { "urn:test:proxy" }, "Dr. Who", "physician", "Test Clinic", "1.2.3.4",
				"TREATMENT", cert, kp.getPrivate());
		assertion = issuer.getSignedElement();
	}

	private static ArchiveLogMessage log()
	{
		return new ArchiveLogMessage(new Action("PEPInterfaceEnforceTest"), "test");
	}

	/** one XDS document of class code "34133-9" and one of "11488-4" */
	private static InterceptorResourceList resources() throws Exception
	{
		// Every resource in the list shares one action: the RegistryStoredQuery action id, given
		// as an XACML action-id attribute.
		InterceptorResourceList list = new InterceptorResourceList(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:action:action-id"), null,
				null, new StringAttribute("urn:ihe:iti:2007:RegistryStoredQuery")));
		for (String[] d : new String[][] { { "urn:uuid:doc-1", "34133-9" }, { "urn:uuid:doc-2", "11488-4" } })
		{
			ArrayList<XACMLAttribute> atts = new ArrayList<XACMLAttribute>();
			// The class code is each document's only resource attribute, and the deny rule of
			// PHYSICIAN_NOT_CONSULT_NOTES matches on it.
			atts.add(new XACMLAttribute("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a",
					new URI("urn:ihe:iti:xds-b:2007:document-entry:class-code"), null, null, new StringAttribute(d[1])));
			// Resources are keyed by document id, and the tests look them up by the same key
			// afterwards.
			list.put(d[0], new InterceptorResource(null, d[0], "XDS_DOC", atts));
		}
		return list;
	}

	private static Element policySet(String rules) throws Exception
	{
		// Policies combine with deny-overrides and rules with first-applicable. Both targets are
		// empty, so the one policy applies to every request and the order of the given rules
		// decides.
		String xml = "<PolicySet xmlns='" + POLICY_NS + "' PolicySetId='urn:test:ps' "
				+ "PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target/>"
				+ "<Policy PolicyId='urn:test:p' RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'>"
				+ "<Target/>" + rules + "</Policy></PolicySet>";
		return new XmlReader().read(xml).getDocumentElement();
	}

	/**
	 * Neither rule has a target, so each applies to every request and resource.
	 */
	private static final String PERMIT_ALL = "<Rule RuleId='permit' Effect='Permit'/>";
	private static final String DENY_ALL = "<Rule RuleId='deny' Effect='Deny'/>";

	/** physicians may see everything but class code 11488-4 */
	private static final String PHYSICIAN_NOT_CONSULT_NOTES = "<Rule RuleId='no-consult-notes' Effect='Deny'><Target><Resources><Resource>"
			+ "<ResourceMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
			+ "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>11488-4</AttributeValue>"
			+ "<ResourceAttributeDesignator AttributeId='urn:ihe:iti:xds-b:2007:document-entry:class-code' DataType='http://www.w3.org/2001/XMLSchema#string'/>"
			+ "</ResourceMatch></Resource></Resources></Target></Rule>"
			+ "<Rule RuleId='physicians' Effect='Permit'><Target><Subjects><Subject>"
			+ "<SubjectMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
			+ "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>physician</AttributeValue>"
			+ "<SubjectAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:2.0:subject:role' DataType='http://www.w3.org/2001/XMLSchema#string'/>"
			+ "</SubjectMatch></Subject></Subjects></Target></Rule>";

	@Test
	public void permitPolicyAllowsEveryResource() throws Exception
	{
		InterceptorResourceList list = resources();
		// On the sunXACML path every resource must come out permitted.
		new PEPInterface(log()).enforcePolicySetSunXACML(assertion, policySet(PERMIT_ALL), list, "AT", null, true);
		for (InterceptorResource r : list.values())
			assertTrue(r.getResourceID(), r.isAllowed());
	}

	@Test
	public void denyPolicyRefusesEveryResource() throws Exception
	{
		InterceptorResourceList list = resources();
		// On the herasaf path every resource must come out refused, and the outcome must be
		// recorded as the string "Deny".
		new PEPInterface(log()).enforcePolicySetHerasaf(assertion, policySet(DENY_ALL), list, "AT", null, false);
		for (InterceptorResource r : list.values())
		{
			assertFalse(r.getResourceID(), r.isAllowed());
			assertEquals("Deny", r.getOutcome());
		}
	}

	@Test
	public void policyOnRoleAndClassCodeFiltersOneDocument() throws Exception
	{
		InterceptorResourceList list = resources();
		// The deny rule comes first, so with first-applicable doc-2, whose class code is 11488-4,
		// is denied even for a physician. Doc-1 matches no deny and reaches the permit rule on the
		// subject's role.
		new PEPInterface(log()).enforcePolicySetSunXACML(assertion, policySet(PHYSICIAN_NOT_CONSULT_NOTES), list, null, "TREATMENT", true);
		assertTrue(list.get("urn:uuid:doc-1").isAllowed());
		assertFalse(list.get("urn:uuid:doc-2").isAllowed());
		// A denied resource still keeps its outcome element.
		assertNotNull(list.get("urn:uuid:doc-2").getOutcomeElem());
	}
}
