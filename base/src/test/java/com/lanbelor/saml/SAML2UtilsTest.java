/*
 * Reads XUA values from a fixed, unsigned SAML 2.0 assertion through the static getters of
 * SAML2Utils. The XML is parsed to DOM and then turned into an OpenSAML Assertion. Each getter is
 * checked against the value placed in the XML, and the organization getter must throw because that
 * attribute is missing.
 */
package com.lanbelor.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;

/**
 * The audit and access control values of an IHE XUA assertion: plain string attributes and the
 * HL7 coded Role / PurposeOfUse values (their code).
 */
public class SAML2UtilsTest
{
	/**
	 * The subject-id and organization-id attributes hold typed string values. Role and
	 * PurposeOfUse hold HL7 CE elements, from which the getters return only the code attribute.
	 * There is an organization-id attribute but no organization attribute.
	 */
	private static final String ASSERTION = "<saml2:Assertion xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion'"
			+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " ID='_a1' IssueInstant='2020-01-01T00:00:00Z' Version='2.0'>"
			+ "<saml2:Issuer>urn:test:idp</saml2:Issuer>"
			+ "<saml2:Subject><saml2:NameID SPProvidedID='sp1'>dr.who</saml2:NameID></saml2:Subject>"
			+ "<saml2:AuthnStatement AuthnInstant='2020-01-01T00:00:00Z'><saml2:AuthnContext>"
			+ "<saml2:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:X509</saml2:AuthnContextClassRef>"
			+ "</saml2:AuthnContext></saml2:AuthnStatement>"
			+ "<saml2:AttributeStatement>"
			+ "<saml2:Attribute Name='urn:oasis:names:tc:xspa:1.0:subject:subject-id'><saml2:AttributeValue xsi:type='xs:string'>Dr. Who</saml2:AttributeValue></saml2:Attribute>"
			+ "<saml2:Attribute Name='urn:oasis:names:tc:xspa:1.0:subject:organization-id'><saml2:AttributeValue xsi:type='xs:anyURI'>urn:oid:1.2.3</saml2:AttributeValue></saml2:Attribute>"
			+ "<saml2:Attribute Name='urn:oasis:names:tc:xacml:2.0:subject:role'><saml2:AttributeValue>"
			+ "<Role xmlns='urn:hl7-org:v3' xsi:type='CE' code='46255001' codeSystem='2.16.840.1.113883.6.96'/></saml2:AttributeValue></saml2:Attribute>"
			+ "<saml2:Attribute Name='urn:oasis:names:tc:xspa:1.0:subject:purposeofuse'><saml2:AttributeValue>"
			+ "<PurposeOfUse xmlns='urn:hl7-org:v3' xsi:type='CE' code='TREATMENT' codeSystem='3bc18518-d305-46c2-a8d6-94bd59856e9e'/></saml2:AttributeValue></saml2:Attribute>"
			+ "</saml2:AttributeStatement></saml2:Assertion>";

	@Test
	public void readsXUAValues() throws Exception
	{
		Assertion a = (Assertion) SAML2Utils.fromElement(new XmlReader().read(ASSERTION).getDocumentElement());
		assertEquals("Dr. Who", SAML2Utils.getXSPASubject(a));
		assertEquals("urn:oid:1.2.3", SAML2Utils.getOrganizationID(a));
		assertEquals("46255001", SAML2Utils.getRole(a));
		assertEquals("TREATMENT", SAML2Utils.getPurposeOfUse(a));
		// The subject value comes from the NameID text, and the SP-provided ID comes from its
		// SPProvidedID attribute.
		assertEquals("dr.who", SAML2Utils.getSubjectValue(a.getSubject()));
		assertEquals("sp1", SAML2Utils.getSPProvidedIDValue(a.getSubject()));
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:X509", SAML2Utils.getAuthnContextClassRef(a));
		// The country code is taken from the C component of the distinguished name.
		assertEquals("AT", SAML2Utils.getCountryCode("CN=ncp.example, O=NCP, C=AT"));
		try
		{
			// The only organization attribute here is organization-id, so this lookup finds
			// nothing and throws GeneralSAMLException. The AssertionError from fail is not caught
			// by that catch clause.
			SAML2Utils.getOrganization(a);
			fail("no organization attribute");
		}
		catch (GeneralSAMLException e)
		{
			// expected
		}
	}
}
