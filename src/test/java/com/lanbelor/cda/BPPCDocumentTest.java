/*
 * Both tests build a patient with two identifiers, a user with a login organisation, and a
 * CdaHeader subclass whose initDocument and validation are overridden. They then read the document
 * back with XPath in the HL7 v3 namespace. The first test gives a realm code, a template id and
 * one documentationOf entry and checks the header and the body. The second gives no realm and no
 * documentationOf and checks only that both identifiers are written when they share one domain.
 * pid sets either the XDS flags or the PI flags on an identifier.
 */
package com.lanbelor.cda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.header.CdaHeader;
import com.lanbelor.cda.bppc.body.BPPCBody;
import com.lanbelor.ehr.base.EhrTestEnv;
import com.lanbelor.exception.CDAException;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * A BPPC consent document built with the com.lanbelor.cda builders (CdaHeader, BPPCBody) into a
 * ClinicalDocument: header from patient, author and documentationOf, codes from the value sets,
 * and the level 2 text written from the documentationOf elements by the BPPC level 2 template.
 */
public class BPPCDocumentTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Runs once before the tests, ahead of any builder call.
		EhrTestEnv.cfgDir();
	}

	/**
	 * xds true marks the identifier as XDS and local XDS, false marks it as PI and local PI; the
	 * domain is always an ISO-typed universal id.
	 */
	private static EhrPIDClientDto pid(String id, String domain, boolean xds)
	{
		EhrPIDClientDto p = new EhrPIDClientDto();
		p.setPatientID(id);
		EhrDomainClientDto d = new EhrDomainClientDto();
		d.setAuthUniversalID(domain);
		d.setAuthUniversalIDType("ISO");
		p.setDomain(d);
		if (xds)
		{
			p.setFlagXDS();
			p.setFlagLocalXDS();
		}
		else
		{
			p.setFlagPI();
			p.setFlagLocalPI();
		}
		return p;
	}

	@Test
	public void consentDocumentIsBuilt() throws Exception
	{
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setFamilyName("Muster");
		pat.setGivenName("Anna");
		pat.setSex("F");
		pat.setBirthdate("19700102");
		pat.setCity("Wien");
		pat.addPid(pid("4711", "1.2.40.0.10.1.4.3.1", false));
		pat.addPid(pid("X-99", "1.2.40.0.34.99.1", true));

		SpiritOrganisationClientDto org = new SpiritOrganisationClientDto();
		org.setOid("1.2.3.4.7");
		org.setOrganisationName("Example Hospital");
		SpiritUserClientDto usr = new SpiritUserClientDto();
		usr.setUid(new String[] { "bb" });
		usr.setGivenName(new String[] { "Bert" });
		usr.setSurname(new String[] { "Beispiel" });
		usr.setLoginOrganisation(org);

		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		List<DocumentationOf> docOf = new ArrayList<DocumentationOf>();
		// The start and end dates passed here reappear in the expected list item below, written as
		// day.month.year.
		docOf.add(new DocumentationOf(new ConceptDescriptor("urn:policy:optin", "1.2.3.4.8", "Policies", "Opt-in"), f.parse("20240101"), f.parse("20241231")));

		CdaHeader header = new CdaHeader(new ConceptDescriptor[] { new ConceptDescriptor("AT") }, "57016-8", "Patient consent", "N",
				new ConceptDescriptor("en-US"), pat, usr, docOf) {
			// The overridden initDocument adds exactly one template id to objTemplateIdList, and
			// validation is overridden with an empty body.
			protected void initDocument()
			{
				objTemplateIdList.add(new com.lanbelor.cda.base.data.Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.7"));
			}

			protected void validation() throws CDAException
			{
			}
		};
		// The level 2 text is produced by the BPPC_L2.xsl template in the language given.
		BPPCBody body = new BPPCBody("BPPC_L2.xsl", "en", "57016-8", "Consent");
		ClinicalDocument cda = new ClinicalDocument(header, body);
		Document doc = cda.getCda();
		String xml = new String(cda.getCdaBytes(), StandardCharsets.UTF_8);

		assertTrue(ClinicalDocument.isCda(doc));
		XPath xp = XPathFactory.newInstance().newXPath();
		// Every prefix maps to the HL7 v3 namespace, so the h: steps in the paths below match CDA
		// elements.
		xp.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
			public String getNamespaceURI(String p) { return "urn:hl7-org:v3"; }
			public String getPrefix(String u) { return "h"; }
			public java.util.Iterator<String> getPrefixes(String u) { return null; }
		});
		// Identifiers are written in the order they were added: the PI identifier first, the XDS
		// one second.
		assertEquals(xml, "4711", xp.evaluate("/h:ClinicalDocument/h:recordTarget/h:patientRole/h:id[1]/@extension", doc));
		assertEquals(xml, "X-99", xp.evaluate("/h:ClinicalDocument/h:recordTarget/h:patientRole/h:id[2]/@extension", doc));
		// The sex code F is written with the display name Female.
		assertEquals(xml, "Female", xp.evaluate("//h:patient/h:administrativeGenderCode/@displayName", doc));
		assertEquals(xml, "Muster", xp.evaluate("//h:patient/h:name/h:family", doc));
		// The custodian takes its id from the OID of the user's login organisation.
		assertEquals(xml, "1.2.3.4.7", xp.evaluate("//h:custodian//h:representedCustodianOrganization/h:id/@root", doc));
		assertEquals(xml, "Beispiel", xp.evaluate("//h:author/h:assignedAuthor/h:assignedPerson/h:name/h:family", doc));
		assertEquals(xml, "Privacy Policy Acknowledgement", xp.evaluate("//h:structuredBody/h:component/h:section/h:code/@displayName", doc));
		// The list item is the documentationOf entry as the template renders it: display name,
		// code in brackets, then the time range.
		assertEquals(xml, "Opt-in (urn:policy:optin), 01.01.2024 - 31.12.2024", xp.evaluate("//h:section/h:text/h:list/h:item", doc));
	}

	@Test
	public void xdsIdOfTheLocalDomainIsWritten() throws Exception
	{
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setFamilyName("Muster");
		pat.setGivenName("Anna");
		pat.setSex("F");
		pat.addPid(pid("4711", "1.2.40.0.10.1.4.3.1", false));
		pat.addPid(pid("X-99", "1.2.40.0.10.1.4.3.1", true));
		SpiritOrganisationClientDto org = new SpiritOrganisationClientDto();
		org.setOid("1.2.3.4.7");
		SpiritUserClientDto usr = new SpiritUserClientDto();
		usr.setSurname(new String[] { "Beispiel" });
		usr.setLoginOrganisation(org);

		// No realm codes and an empty documentationOf list, unlike the first test.
		CdaHeader header = new CdaHeader(null, "57016-8", "Patient consent", "N", new ConceptDescriptor("en-US"), pat, usr,
				new ArrayList<DocumentationOf>()) {
			protected void initDocument()
			{
			}

			protected void validation() throws CDAException
			{
			}
		};
		ClinicalDocument cda = new ClinicalDocument(header, new BPPCBody("BPPC_L2.xsl", "en", "57016-8", "Consent"));
		String xml = new String(cda.getCdaBytes(), StandardCharsets.UTF_8);
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
			public String getNamespaceURI(String p) { return "urn:hl7-org:v3"; }
			public String getPrefix(String u) { return "h"; }
			public java.util.Iterator<String> getPrefixes(String u) { return null; }
		});
		// Both identifiers share one domain here and are still both written, in the order added.
		assertEquals(xml, "4711", xp.evaluate("/h:ClinicalDocument/h:recordTarget/h:patientRole/h:id[1]/@extension", cda.getCda()));
		assertEquals(xml, "X-99", xp.evaluate("/h:ClinicalDocument/h:recordTarget/h:patientRole/h:id[2]/@extension", cda.getCda()));
	}
}
