/*
 * Shows that the request context on the herasaf path gives the subject exactly one start time and
 * one end time, as integers, with the end not before the start. The policy permits only such a
 * request: integer-one-and-only fails on a missing or repeated value, and MustBePresent makes a
 * missing value an error. Any other context therefore ends in Deny or an error instead of Permit.
 * The token and single-resource setup mirrors the enforce test, in one method.
 */
package com.lanbelor.proxy.pepinterface;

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
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/**
 * The request context PEPInterface builds for the "herasaf" (and remote) enforcement carries the
 * time of the access as subject start time and end time, one value each.
 */
public class PEPInterfaceSubjectTimeTest
{
	/**
	 * Both time designators ask for the XML Schema integer type. If the context supplies the times
	 * with another type, they are not found and MustBePresent turns that into an error.
	 */
	private static final String INT = "http://www.w3.org/2001/XMLSchema#integer";

	/** permits when end time and start time are both given once and end is not before start */
	private static final String POLICY = "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='urn:test:time'"
			+ " PolicyCombiningAlgId='urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides'><Target/>"
			+ "<Policy PolicyId='urn:test:time:p' RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'><Target/>"
			+ "<Rule RuleId='inTime' Effect='Permit'><Condition>"
			+ "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:integer-greater-than-or-equal'>"
			+ "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:integer-one-and-only'>"
			+ "<SubjectAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:subject:endtime' DataType='" + INT + "' MustBePresent='true'/></Apply>"
			+ "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:integer-one-and-only'>"
			+ "<SubjectAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:subject:starttime' DataType='" + INT + "' MustBePresent='true'/></Apply>"
			+ "</Apply></Condition></Rule>"
			+ "<Rule RuleId='otherwise' Effect='Deny'/></Policy></PolicySet>";

	@Test
	public void requestCarriesStartAndEndTime() throws Exception
	{
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("PEPInterfaceSubjectTimeTest"), "test");
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(log);
		// The certificate is valid from now, with no lead time, for ten minutes (600000 ms), and
		// the audience array is null here.
		issuer.issue("urn:test:sts", "dr.who", 10, null, "Dr. Who", "physician", "Test Clinic", "1.2.3.4", "TREATMENT",
				new X509CertificateCreator().generateSelfSignedCertificate("CN=test-sts", new Date(), new Date(System.currentTimeMillis() + 600000), kp),
				kp.getPrivate());

		InterceptorResourceList list = new InterceptorResourceList(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:action:action-id"), null,
				null, new StringAttribute("urn:ihe:iti:2007:RegistryStoredQuery")));
		ArrayList<XACMLAttribute> atts = new ArrayList<XACMLAttribute>();
		atts.add(new XACMLAttribute("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", new URI("urn:ihe:iti:xds-b:2007:document-entry:class-code"), null,
				null, new StringAttribute("34133-9")));
		list.put("urn:uuid:doc-1", new InterceptorResource(null, "urn:uuid:doc-1", "XDS_DOC", atts));

		// The element the issuer signed is passed as the assertion, and the policy is parsed
		// straight from POLICY.
		new PEPInterface(log).enforcePolicySetHerasaf(issuer.getSignedElement(), new XmlReader().read(POLICY).getDocumentElement(), list, null, null, true);

		InterceptorResource r = list.get("urn:uuid:doc-1");
		// The outcome serves as the failure message, so a Deny or an error shows which one it was
		// when the check fails.
		assertTrue(r.getOutcome(), r.isAllowed());
	}
}
