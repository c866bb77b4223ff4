/*
 * Issues an XSPA assertion for an OpenIAM user with three extra epSOS attributes and any
 * attributes the caller supplies, after translating the role through an optional mapping document.
 * setXmlRoleMappingFile must be called before issue for the mapping to apply; without it, mapRole
 * returns roles unchanged.
 */
package com.lanbelor.saml.issuer.epsos;

import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Issues the signed epSOS/XSPA identity assertion of a user authenticated by OpenIAM (the OpenIAM
 * bridge). The OpenIAM role is translated through the role mapping document: the first element
 * whose "name" (or "key") attribute is the role gives its "code" (or "value") attribute; a role
 * not mapped is used as it is.
 */
public class IdentityAssertionOpenIAM extends XSPASignedTokenIssuer
{
	public static final String EPSOS_HOME_COMMUNITY = "urn:ihe:iti:xca:2010:homeCommunityId";
	public static final String EPSOS_FACILITY_TYPE = "urn:epsos:names:wp3.4:subject:healthcare-facility-type";
	public static final String EPSOS_ROLE_SOURCE = "urn:epsos:names:wp3.4:subject:role-source";

	/**
	 * Null until setXmlRoleMappingFile is called; it may be replaced between calls and is read
	 * afresh on every mapRole call.
	 */
	private Document roleMapping;

	public IdentityAssertionOpenIAM(ArchiveLogMessage log)
	{
		super(log);
	}

	public void setXmlRoleMappingFile(Document roleMapping)
	{
		this.roleMapping = roleMapping;
	}

	/** the mapped role code, or the role itself */
	public String mapRole(String role)
	{
		if (roleMapping == null || role == null)
			return role;
		// Every element of the document in document order, root included, so mapping entries may
		// sit at any depth and under any tag name.
		NodeList nl = roleMapping.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			// name wins when both attributes are present; key is read only when name is absent.
			String key = e.hasAttribute("name") ? e.getAttribute("name") : e.getAttribute("key");
			if (role.equals(key))
			{
				String v = e.hasAttribute("code") ? e.getAttribute("code") : e.getAttribute("value");
				// A matching entry with no code or value is passed over and the search goes on, so
				// a later entry for the same role can still supply the code. Example: an entry
				// name=doctor with no code, followed by key=doctor value=221, gives 221. If no
				// entry supplies a code, the role stays as given.
				if (v.length() > 0)
					return v;
			}
		}
		return role;
	}

	/**
	 * @param subjectName NameID of the user
	 * @param subjectNameFormat its format
	 * @param issuer issuer name
	 * @param lifetimeMinutes validity from now
	 * @param audiences audience restriction (the assertion consumer)
	 * @param spProvidedID SPProvidedID of the NameID
	 * @param xspaSubject full name of the user
	 * @param role OpenIAM role (mapped, see class)
	 * @param roleSource who assigned the role
	 * @param organization organization name
	 * @param organizationID organization OID
	 * @param homeCommunity home community of the issuer
	 * @param facilityType healthcare facility type
	 * @param purposeOfUse purpose of use
	 * @param additionalAttributes further attributes (may be null)
	 * @return the signed assertion
	 */
	public Assertion issue(String subjectName, String subjectNameFormat, String issuer, int lifetimeMinutes, String[] audiences,
			String spProvidedID, String xspaSubject, String role, String roleSource, String organization, String organizationID,
			String homeCommunity, String facilityType, String purposeOfUse, X509Certificate cert, PrivateKey key,
			List<Attribute> additionalAttributes) throws GeneralSAMLException
	{
		Assertion a = createBaseAssertion(issuer, subjectName, subjectNameFormat, spProvidedID, lifetimeMinutes, audiences);
		AttributeStatement st = a.getAttributeStatements().get(0);
		// Only the role is mapped; the other XSPA values go in as given.
		addXSPAAttributes(st, xspaSubject, mapRole(role), organization, organizationID, purposeOfUse);
		addAttribute(st, EPSOS_ROLE_SOURCE, roleSource);
		addAttribute(st, EPSOS_HOME_COMMUNITY, homeCommunity);
		addAttribute(st, EPSOS_FACILITY_TYPE, facilityType);
		// Caller attributes are appended after the built ones with no check of their names.
		if (additionalAttributes != null)
			st.getAttributes().addAll(additionalAttributes);
		sign(a, cert, key);
		return a;
	}
}
