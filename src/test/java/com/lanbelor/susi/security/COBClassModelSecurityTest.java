/*
 * Loads a security configuration from an XML string after COBClassModelSecurity.init has
 * registered its element classes. It then fetches configured children by key and exercises them
 * against freshly signed SAML assertions. A subject attribute is copied from the assertion, a role
 * attribute is issued as a code through the Map, and an assertion type filter accepts only the
 * configured issuer. The same objects are then called with an assertion whose role is not mapped,
 * and with no assertion, to cover refusal and the non-mandatory case.
 */
package com.lanbelor.susi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.CodedAttributeValue;
import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.susi.security.cfg.SAMLAssertionTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.susi.security.handler.AssertionTypeFilter;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A security configuration read with the element classes COBClassModelSecurity registers: SAML
 * attributes (SAMLAttributeResource) issued from the values of a received assertion, a coded role
 * mapped through a mapping resource (ValueResolverBase / MappingItem), and an assertion kind
 * recognised by SAMLAssertionXmlFilter.
 */
public class COBClassModelSecurityTest
{
	/**
	 * The test finds the attribute elements by their name strings and the filter by key
	 * onlyIdentity. The Map turns role physician into code 46255001, and any other role is
	 * unmapped. Identification requires issuer urn:test:idp and a non-null Subject.
	 */
	static final String CFG = "<SecurityService key='sts'>"
			+ "<OpenSAMLBootstrap/>"
			+ "<SAMLAssertionIdentification key='IdentityAssertion'>"
			+ "<SAMLAssertionXmlFilter key='issuer' path='Issuer' match='urn:test:idp' impl='ASSERTION_READER'/>"
			+ "<SAMLAssertionXmlFilter key='subject' path='Subject' match='notNull' impl='SPATH'/>"
			+ "</SAMLAssertionIdentification>"
			+ "<AssertionTypeFilter key='onlyIdentity' type='IdentityAssertion'/>"
			+ "<SAMLStringAttribute name='urn:oasis:names:tc:xspa:1.0:subject:subject-id'>"
			+ "<SAMLAssertionValue path='Attribute:urn:oasis:names:tc:xspa:1.0:subject:subject-id' mandatory='false'/></SAMLStringAttribute>"
			+ "<SAMLHl7RoleAttribute name='urn:oasis:names:tc:xacml:2.0:subject:role'>"
			+ "<SAMLAssertionValue path='Attribute:urn:oasis:names:tc:xacml:2.0:subject:role'>"
			+ "<Map key='mappingResource'><Code key='physician' value='46255001'/></Map></SAMLAssertionValue></SAMLHl7RoleAttribute>"
			+ "</SecurityService>";

	private static Element assertion(String issuer, String role) throws Exception
	{
		// Each call creates a fresh 2048-bit RSA key pair. It signs the assertion, and its public
		// key goes into a self-signed certificate with subject CN=issuer, valid from now for
		// 600000 ms, that is, ten minutes.
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		XSPASignedTokenIssuer i = new XSPASignedTokenIssuer(new ArchiveLogMessage(new Action("COBClassModelSecurityTest"), "test"));
		i.issue(issuer, "dr.who", 10, null, "Dr. Who", role, "Test Clinic", "1.2.3.4", "TREATMENT",
				new X509CertificateCreator().generateSelfSignedCertificate("CN=" + issuer, new Date(), new Date(System.currentTimeMillis() + 600000), kp),
				kp.getPrivate());
		// The signed element is returned. Its issuer comes from the first argument of issue and
		// its role from the role parameter, which the filter and the role attribute read.
		return i.getSignedElement();
	}

	private static COB child(COB cfg, String name)
	{
		// Looks only at the direct children of cfg, compares each child's key and returns the
		// first match cast to COB.
		for (CodeObject c : cfg.getChilds())
			if (name.equals(c.getKey()))
				return (COB) c;
		// An unknown key fails the test with the key as its message instead of returning null.
		throw new AssertionError(name);
	}

	@Test
	public void attributesFromReceivedAssertion() throws Exception
	{
		// Must run before load, because the configuration's elements are read into the element
		// classes that init registers.
		COBClassModelSecurity.init();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is set before newDocumentBuilder is called, because the factory's
		// settings apply only to builders created afterwards.
		f.setNamespaceAware(true);
		COB cfg = COBClassModel.instance().load(f.newDocumentBuilder().parse(new ByteArrayInputStream(CFG.getBytes("UTF-8"))).getDocumentElement());
		STL stl = new STL("Test", "Security", "STS", null, new STLAction("Issue"), null);

		WrappedSAMLAssertion received = new WrappedSAMLAssertion(assertion("urn:test:idp", "physician"));
		SAMLAssertionTransactionData data = new SAMLAssertionTransactionData(received);
		// data carries the assertion for the filter; rq is the source of the resolved attribute
		// values. Later steps swap only rq, so the unmapped role and the empty case come from rq
		// alone.
		SAMLResolverRq rq = new SAMLResolverRq(received);

		Attribute subject = ((SAMLAttributeResource) child(cfg, "urn:oasis:names:tc:xspa:1.0:subject:subject-id")).create(data, rq, stl);
		// The value list holds the subject-id carried by the assertion, which is the display name
		// passed to issue.
		assertEquals("[Dr. Who]", subject.getValue().getValues().toString());
		CodedAttributeValue role = (CodedAttributeValue) ((SAMLAttributeResource) child(cfg, "urn:oasis:names:tc:xacml:2.0:subject:role"))
				.create(data, rq, stl).getValue();
		assertEquals("Role", role.getElementName());
		assertEquals("46255001", role.getCode());
		// The code comes from the Map, not from the assertion's role string physician. Neither the
		// element name Role nor the code system is set in CFG.
		assertEquals("2.16.840.1.113883.6.96", role.getCodeSystem());

		AssertionTypeFilter kind = (AssertionTypeFilter) child(cfg, "onlyIdentity");
		// Accepted, because the issuer matches urn:test:idp and a subject is present, so the
		// assertion counts as IdentityAssertion.
		assertTrue(kind.filter(data, null, stl));
		WrappedSAMLAssertion other = new WrappedSAMLAssertion(assertion("urn:other:idp", "nurse"));
		// A different issuer fails the issuer filter, so the assertion is not of the required
		// kind.
		assertFalse(kind.filter(new SAMLAssertionTransactionData(other), null, stl));

		// a role the mapping resource does not know is refused (errorIfUnableToMap, default true)
		try
		{
			((SAMLAttributeResource) child(cfg, "urn:oasis:names:tc:xacml:2.0:subject:role")).create(data, new SAMLResolverRq(other), stl);
			// Reached only if create returned normally, which would mean the unmapped role nurse
			// was issued.
			throw new AssertionError("unmapped role issued");
		}
		catch (com.lanbelor.exception.SException e)
		{
			// String.valueOf turns a null message into the text null, so the contains check fails
			// instead of throwing.
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("nurse"));
		}
		// no assertion received, no subject attribute (its value is not mandatory)
		assertNull(((SAMLAttributeResource) child(cfg, "urn:oasis:names:tc:xspa:1.0:subject:subject-id")).create(data, new SAMLResolverRq(null), stl));
	}
}
