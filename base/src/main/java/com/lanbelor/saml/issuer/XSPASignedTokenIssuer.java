/*
 * Adds the five XSPA subject attributes to the base assertion of XUASignedTokenIssuer and signs
 * it. Subclasses reuse addXSPAAttributes to put the same attributes into their own assertions.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;

/**
 * Issues signed identity assertions with the XSPA subject attributes (subject-id, role,
 * organization, organization-id, purpose of use).
 */
public class XSPASignedTokenIssuer extends XUASignedTokenIssuer
{
	public XSPASignedTokenIssuer(ArchiveLogMessage log)
	{
		super(log);
	}

	/**
	 * @param issuer issuer name
	 * @param nameID subject NameID
	 * @param lifetimeMinutes validity from now
	 * @param audiences audience restriction (none when null or empty)
	 * @return the signed assertion (its DOM: getSignedElement())
	 */
	public Assertion issue(String issuer, String nameID, int lifetimeMinutes, String[] audiences, String xspaSubject, String xspaRole,
			String xspaOrganization, String xspaOrganizationID, String purposeOfUse, X509Certificate cert, PrivateKey key)
			throws GeneralSAMLException
	{
		// No NameID format and no SPProvidedID are set here.
		Assertion a = createBaseAssertion(issuer, nameID, null, null, lifetimeMinutes, audiences);
		AttributeStatement st = a.getAttributeStatements().get(0);
		addXSPAAttributes(st, xspaSubject, xspaRole, xspaOrganization, xspaOrganizationID, purposeOfUse);
		// The returned Element is not kept here; it stays readable through getSignedElement()
		// until this issuer signs another assertion.
		sign(a, cert, key);
		return a;
	}

	/**
	 * Adds the attributes in a fixed order (subject, role, organization, organization id, purpose
	 * of use) and skips each one whose value is null, so a caller may leave any of them out.
	 */
	protected void addXSPAAttributes(AttributeStatement st, String xspaSubject, String xspaRole, String xspaOrganization,
			String xspaOrganizationID, String purposeOfUse) throws GeneralSAMLException
	{
		addAttribute(st, SAML2Utils.XSPA_SUBJECT, xspaSubject);
		addAttribute(st, SAML2Utils.XACML_ROLE, xspaRole);
		addAttribute(st, SAML2Utils.XSPA_ORGANIZATION, xspaOrganization);
		addAttribute(st, SAML2Utils.XSPA_ORGANIZATION_ID, xspaOrganizationID);
		addAttribute(st, SAML2Utils.XSPA_PURPOSE_OF_USE, purposeOfUse);
	}
}
