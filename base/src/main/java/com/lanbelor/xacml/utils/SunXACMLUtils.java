/*
 * Builds the Subject, Action and Environment elements of an XACML 2.0 request context in a
 * document the caller supplies, each made of Attribute and AttributeValue pairs through
 * createAttribute. The subject's values are read from a SAML assertion through SAML2Utils, and any
 * attribute whose lookup fails is silently dropped. The elements are only created; appending them
 * to a Request is left to the caller.
 */
package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the parts of an XACML 2.0 request context as plain DOM (the request of the "sun"
 * enforcement): the subject from the XSPA attributes of an assertion, the action and the
 * environment.
 */
public class SunXACMLUtils
{
	public static final String XACML2_CONTEXT_NS = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
	private static final String XS_STRING = "http://www.w3.org/2001/XMLSchema#string";

	/**
	 * Subject with subject-id, organization, organization-id, role, purpose of use (the given one,
	 * else the assertion's) and, when given, the epSOS country code. A value the assertion lacks is
	 * left out.
	 */
	public static Element createSubjectFromToken(Assertion assertion, String purposeOfUse, Document creator, String countryCode)
			throws GeneralSAMLException
	{
		Element subject = creator.createElementNS(XACML2_CONTEXT_NS, "Subject");
		// The country code, when given, always comes first among the subject's attributes.
		if (countryCode != null)
			subject.appendChild(createAttribute(creator, "urn:epsos:ncp-b:countrycode", XS_STRING, countryCode));
		addIfPresent(creator, subject, "urn:oasis:names:tc:xacml:1.0:subject:subject-id", XS_STRING, SAML2Utils.XSPA_SUBJECT, assertion);
		addIfPresent(creator, subject, SAML2Utils.XSPA_ORGANIZATION, XS_STRING, SAML2Utils.XSPA_ORGANIZATION, assertion);
		addIfPresent(creator, subject, SAML2Utils.XSPA_ORGANIZATION_ID, "http://www.w3.org/2001/XMLSchema#anyURI", SAML2Utils.XSPA_ORGANIZATION_ID, assertion);
		addIfPresent(creator, subject, SAML2Utils.XACML_ROLE, XS_STRING, SAML2Utils.XACML_ROLE, assertion);
		// An explicit purpose of use wins. The assertion is asked only when none is passed, and a
		// failed lookup there means no purpose attribute at all.
		if (purposeOfUse == null)
		{
			try
			{
				purposeOfUse = SAML2Utils.getPurposeOfUse(assertion);
			}
			catch (GeneralSAMLException e)
			{
				purposeOfUse = null;
			}
		}
		if (purposeOfUse != null)
			subject.appendChild(createAttribute(creator, SAML2Utils.XSPA_PURPOSE_OF_USE, XS_STRING, purposeOfUse));
		return subject;
	}

	/**
	 * Appends one attribute built from the assertion's value for samlName; a GeneralSAMLException
	 * from the lookup leaves the subject unchanged.
	 */
	private static void addIfPresent(Document creator, Element subject, String attId, String dataType, String samlName, Assertion assertion)
	{
		try
		{
			subject.appendChild(createAttribute(creator, attId, dataType, SAML2Utils.getAttributeValue(samlName, assertion)));
		}
		catch (GeneralSAMLException e)
		{
			// attribute not in the assertion
		}
	}

	public static Element createAction(String value, String attributeId, String dataType, Document creator)
	{
		Element action = creator.createElementNS(XACML2_CONTEXT_NS, "Action");
		action.appendChild(createAttribute(creator, attributeId, dataType, value));
		return action;
	}

	/** Environment with the current date and time */
	public static Element createEnv(Document creator)
	{
		Element env = creator.createElementNS(XACML2_CONTEXT_NS, "Environment");
		env.appendChild(createAttribute(creator, "urn:oasis:names:tc:xacml:1.0:environment:current-dateTime",
				"http://www.w3.org/2001/XMLSchema#dateTime", new DateTime().toString()));
		return env;
	}

	public static Element createAttribute(Document creator, String attributeId, String dataType, String value)
	{
		Element att = creator.createElementNS(XACML2_CONTEXT_NS, "Attribute");
		// AttributeId and DataType are set as plain attributes with no namespace, while the
		// element and its AttributeValue child are in the context namespace.
		att.setAttribute("AttributeId", attributeId);
		att.setAttribute("DataType", dataType);
		Element v = creator.createElementNS(XACML2_CONTEXT_NS, "AttributeValue");
		// A null value leaves the AttributeValue without text.
		v.setTextContent(value);
		att.appendChild(v);
		return att;
	}
}
