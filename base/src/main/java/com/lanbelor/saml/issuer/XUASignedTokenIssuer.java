/*
 * Builds the parts of a SAML 2.0 assertion through the OpenSAML builder factory and puts them
 * together in createBaseAssertion. The result has a fresh ID, an issue instant, an issuer, a
 * subject with a bearer confirmation, a validity window, a password authn statement and one empty
 * attribute statement for subclasses to fill. sign() hands the finished assertion to
 * DefaultSAMLSigner and keeps the signed DOM in an instance field. One instance therefore
 * remembers only its latest signature, and threads sharing it would see each other's results in
 * getSignedElement().
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.w3c.dom.Element;

/**
 * Builds and signs IHE XUA (SAML 2.0) assertions with OpenSAML 2. Subclasses fill in the
 * attributes of their profile.
 */
public class XUASignedTokenIssuer
{
	public static final String AUTHN_CONTEXT_PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
	public static final String CM_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

	protected final ArchiveLogMessage l;
	/**
	 * Set by every sign() call and overwritten by the next one; null until the first signature.
	 */
	private Element signedElement;

	public XUASignedTokenIssuer(ArchiveLogMessage log)
	{
		this.l = log;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends XMLObject> T build(QName name) throws GeneralSAMLException
	{
		// SAML2Utils.bootstrap() runs before every lookup of the builder factory, whichever method
		// builds first. The cast is unchecked, so the caller's target type must match the element
		// named, or a ClassCastException occurs at the caller's assignment.
		SAML2Utils.bootstrap();
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/** an empty SAML 2.0 assertion (no ID, no issue instant) */
	public Assertion createAssertion() throws GeneralSAMLException
	{
		Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
		a.setVersion(SAMLVersion.VERSION_20);
		return a;
	}

	/**
	 * @param format NameID format of the issuer, null for none
	 */
	public Issuer createIssuer(String value, String format) throws GeneralSAMLException
	{
		Issuer i = build(Issuer.DEFAULT_ELEMENT_NAME);
		i.setValue(value);
		if (format != null)
			i.setFormat(format);
		return i;
	}

	public Subject createSubject(String nameID, String nameIDFormat, String spProvidedID) throws GeneralSAMLException
	{
		Subject s = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID n = build(NameID.DEFAULT_ELEMENT_NAME);
		n.setValue(nameID);
		if (nameIDFormat != null)
			n.setFormat(nameIDFormat);
		if (spProvidedID != null)
			n.setSPProvidedID(spProvidedID);
		s.setNameID(n);
		SubjectConfirmation sc = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		sc.setMethod(CM_BEARER);
		s.getSubjectConfirmations().add(sc);
		return s;
	}

	public Conditions createConditions(DateTime notBefore, DateTime notOnOrAfter, String[] audiences) throws GeneralSAMLException
	{
		Conditions c = build(Conditions.DEFAULT_ELEMENT_NAME);
		c.setNotBefore(notBefore);
		c.setNotOnOrAfter(notOnOrAfter);
		// A null or empty array gives no AudienceRestriction at all. Otherwise all audiences go
		// into one restriction, which a receiver satisfies by matching any one of them.
		if (audiences != null && audiences.length > 0)
		{
			AudienceRestriction ar = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			for (String aud : audiences)
			{
				Audience au = build(Audience.DEFAULT_ELEMENT_NAME);
				au.setAudienceURI(aud);
				ar.getAudiences().add(au);
			}
			c.getAudienceRestrictions().add(ar);
		}
		return c;
	}

	public AuthnStatement createAuthnStatement(DateTime instant, String classRef) throws GeneralSAMLException
	{
		AuthnStatement st = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		st.setAuthnInstant(instant);
		AuthnContext ac = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef ref = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		ref.setAuthnContextClassRef(classRef);
		ac.setAuthnContextClassRef(ref);
		st.setAuthnContext(ac);
		return st;
	}

	/** an attribute with one xs:string value */
	public Attribute createAttribute(String name, String value) throws GeneralSAMLException
	{
		Attribute a = build(Attribute.DEFAULT_ELEMENT_NAME);
		a.setName(name);
		// Every attribute gets the uri name format and exactly one value, built as an
		// AttributeValue element with an xsi:type of xs:string.
		a.setNameFormat(Attribute.URI_REFERENCE);
		SAML2Utils.bootstrap();
		XSString v = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
				.buildObject(org.opensaml.saml2.core.AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		v.setValue(value);
		a.getAttributeValues().add(v);
		return a;
	}

	/** adds the attribute when the value is not null */
	protected void addAttribute(AttributeStatement st, String name, String value) throws GeneralSAMLException
	{
		// Null values are skipped, but an empty string still adds an attribute with an empty
		// value.
		if (value != null)
			st.getAttributes().add(createAttribute(name, value));
	}

	/**
	 * The skeleton of an issued assertion: new ID, issue instant now, issuer, subject, conditions
	 * from now for lifetime minutes, an authn statement and an empty attribute statement.
	 */
	protected Assertion createBaseAssertion(String issuer, String nameID, String nameIDFormat, String spProvidedID, int lifetimeMinutes,
			String[] audiences) throws GeneralSAMLException
	{
		// One timestamp serves as issue instant, NotBefore and authn instant, so all three match
		// exactly. With lifetimeMinutes 5 and now 10:00, NotOnOrAfter is 10:05; a lifetime of zero
		// makes NotBefore equal to NotOnOrAfter.
		DateTime now = new DateTime();
		Assertion a = createAssertion();
		// The underscore keeps the ID a valid XML ID, which may not start with a digit, as a bare
		// UUID can.
		a.setID("_" + UUID.randomUUID().toString());
		a.setIssueInstant(now);
		// The issuer gets no format here; a subclass that needs one replaces it.
		a.setIssuer(createIssuer(issuer, null));
		a.setSubject(createSubject(nameID, nameIDFormat, spProvidedID));
		a.setConditions(createConditions(now, now.plusMinutes(lifetimeMinutes), audiences));
		a.getAuthnStatements().add(createAuthnStatement(now, AUTHN_CONTEXT_PASSWORD));
		AttributeStatement st = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		// Subclasses fetch this statement with getAttributeStatements().get(0) to add their
		// attributes, so it must stay the first attribute statement.
		a.getAttributeStatements().add(st);
		return a;
	}

	/** signs the assertion; the signed DOM is then getSignedElement() */
	public Element sign(Assertion assertion, X509Certificate cert, PrivateKey key) throws GeneralSAMLException
	{
		// Changes made to the assertion after this call are not in the signed DOM. When a log is
		// set, the log line reads the subject's NameID, so the assertion must then have a subject
		// with a NameID.
		signedElement = new DefaultSAMLSigner(l).sign(assertion, cert, key);
		if (l != null)
			l.addInfo(getClass().getSimpleName() + " issued assertion " + assertion.getID() + " for " + assertion.getSubject().getNameID().getValue());
		return signedElement;
	}

	/** the DOM of the last assertion signed */
	public Element getSignedElement()
	{
		return signedElement;
	}
}
