/*
 * Looks up providers in an NPI mapping document. One method tells whether an NPI is flagged art42;
 * the other finds an NPI by mail, name and organization. Both scan every npi element under the
 * root in document order on each call, so the document is read live and nothing is cached.
 */
package com.lanbelor.saml.issuer;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the NPI mapping of the Consent2Share enforcement (npi-mappings.xml in the configuration
 * directory):
 * <pre>
 * &lt;npiMappings&gt;
 *   &lt;npi value="1234567890" mail="dr.a@example.org" name="Dr. A" organization="Clinic" art42="true"/&gt;
 * &lt;/npiMappings&gt;
 * </pre>
 * art42="true" marks a provider whose disclosures fall under 42 CFR Part 2.
 */
public class C2SNPIParser
{
	private final Document mapping;
	private final ArchiveLogMessage l;

	public C2SNPIParser(Document mapping, ArchiveLogMessage log) throws Exception
	{
		if (mapping == null)
			throw new Exception("C2SNPIParser: no NPI mapping document");
		this.mapping = mapping;
		this.l = log;
	}

	private NodeList entries()
	{
		// Finds npi elements at any depth under the root, not only its direct children.
		return mapping.getDocumentElement().getElementsByTagName("npi");
	}

	/** true when the NPI is listed with art42="true" */
	public boolean checkIfNpiIsUnderArt42(String npi)
	{
		NodeList nl = entries();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			// Only the first entry with this NPI counts, and a later duplicate is never read. Any
			// art42 text other than true, in any letter case, gives false, and so does an NPI that
			// is not listed.
			if (e.getAttribute("value").equals(npi))
				return Boolean.parseBoolean(e.getAttribute("art42").trim());
		}
		return false;
	}

	/**
	 * The NPI of the first entry matching every given (non-null) value.
	 * @throws Exception no entry matches
	 */
	public String search(String mail, String name, String organization) throws Exception
	{
		NodeList nl = entries();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			// A null argument matches every entry, so with all three null the first entry wins.
			// Mail is compared ignoring case; name and organization must match exactly.
			if ((mail == null || mail.equalsIgnoreCase(e.getAttribute("mail"))) && (name == null || name.equals(e.getAttribute("name")))
					&& (organization == null || organization.equals(e.getAttribute("organization"))))
			{
				if (l != null && l.shouldLogFinest())
					l.addFinest("C2SNPIParser found NPI " + e.getAttribute("value") + " for " + mail + "/" + name + "/" + organization);
				return e.getAttribute("value");
			}
		}
		throw new Exception("C2SNPIParser: no NPI for mail '" + mail + "', name '" + name + "', organization '" + organization + "'");
	}
}
