/*
 * Builds the NHIN assertion on top of the base assertion of XUASignedTokenIssuer. The subject name
 * of the issuer certificate becomes the issuer, and the bearer confirmation is turned into
 * holder-of-key carrying that certificate's KeyInfo. The XSPA, patient and policy attributes are
 * then added, followed by a permit decision for one resource and action, and the result is signed.
 * Unlike the parent's issue(), this returns the signed DOM element rather than the Assertion
 * object.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.KeyInfoConfirmationDataType;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.w3c.dom.Element;

/**
 * Issues the NHIN (Nationwide Health Information Network) identity assertion a re-issued request
 * carries: holder-of-key subject confirmation with the issuer certificate, the XSPA attributes,
 * the patient (resource-id), the access consent policy and an authorization decision statement
 * for the addressed resource. The assertion is returned signed with the issuer key of
 * ServerXUAConfiguration (the key of the issuer certificate ReIssuerNHINTokenHandler passes), as
 * the receiver (NHINValidateSOAPHandler) requires; the SOAP signature of the request
 * (SoapSecurity.signSoapNHIN) refers to it as key and signs the Timestamp.
 */
public class NHIN_TokenIssuer extends XSPASignedTokenIssuer
{
	public static final String CM_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
	public static final String NHIN_ACP = "urn:oasis:names:tc:xspa:2.0:resource:patient:pea-id";
	/**
	 * Validity in minutes, counted from the moment the assertion is built: an assertion built at
	 * 10:00 has NotOnOrAfter 10:05.
	 */
	public static final int LIFETIME_MINUTES = 5;

	public NHIN_TokenIssuer(ArchiveLogMessage log)
	{
		super(log);
	}

	/**
	 * @param subjectNameID NameID of the subject
	 * @param policy access consent policy id (null: none)
	 * @param patientID patient the request is about (null: none)
	 * @param cert issuer certificate (issuer name and holder-of-key)
	 * @param resource the addressed service (wsa:To)
	 * @param action the action permitted on it, e.g. "Execute"
	 */
	public Element issueNHIN(String subjectNameID, String xspaSubject, String role, String organization, String organizationID,
			String purposeOfUse, String policy, String patientID, X509Certificate cert, String resource, String action)
			throws GeneralSAMLException
	{
		if (cert == null)
			throw new GeneralSAMLException("NHIN_TokenIssuer: no issuer certificate");
		// The subject NameID is marked with the X509SubjectName format, and the certificate's
		// subject name is passed as the issuer.
		Assertion a = createBaseAssertion(cert.getSubjectX500Principal().getName(), subjectNameID,
				"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", null, LIFETIME_MINUTES, null);
		// Replaces the issuer that createBaseAssertion set without a format with one that carries
		// the X509SubjectName format.
		a.setIssuer(createIssuer(cert.getSubjectX500Principal().getName(), "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"));

		// createSubject always adds exactly one confirmation, the bearer one, so index 0 always
		// exists. Its method is replaced rather than a second confirmation being added.
		SubjectConfirmation sc = a.getSubject().getSubjectConfirmations().get(0);
		sc.setMethod(CM_HOLDER_OF_KEY);
		// Built as a SubjectConfirmationData element typed KeyInfoConfirmationDataType through
		// xsi:type, the form in which a holder-of-key confirmation carries the confirming key.
		KeyInfoConfirmationDataType data = (KeyInfoConfirmationDataType) Configuration.getBuilderFactory()
				.getBuilder(KeyInfoConfirmationDataType.TYPE_NAME)
				.buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME, KeyInfoConfirmationDataType.TYPE_NAME);
		data.getKeyInfos().add(new DefaultSAMLSigner(l).generateKeyInfo(cert));
		sc.setSubjectConfirmationData(data);

		AttributeStatement st = a.getAttributeStatements().get(0);
		addXSPAAttributes(st, xspaSubject, role, organization, organizationID, purposeOfUse);
		// A null patient or policy leaves that attribute out rather than adding an empty one.
		addAttribute(st, SAML2Utils.XACML_RESOURCE_ID, patientID);
		addAttribute(st, NHIN_ACP, policy);

		// A single permit decision grants the given action on the given resource, with the action
		// in the rwedc namespace of SAML.
		AuthzDecisionStatement ads = build(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);
		ads.setDecision(DecisionTypeEnumeration.PERMIT);
		ads.setResource(resource);
		Action ac = build(Action.DEFAULT_ELEMENT_NAME);
		ac.setNamespace(Action.RWEDC_NS_URI);
		ac.setAction(action);
		ads.getActions().add(ac);
		a.getAuthzDecisionStatements().add(ads);

		return sign(a, cert, ServerXUAConfiguration.getInstance().getIssuer_signing_key());
	}
}
