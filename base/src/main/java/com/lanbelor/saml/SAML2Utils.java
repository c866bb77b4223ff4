/*
 * Converts between DOM elements and OpenSAML objects and reads single values out of assertions.
 * Every conversion calls bootstrap first, which initialises OpenSAML's registries once for this
 * class. The attribute getters all go through getAttribute, which finds the attribute by name, and
 * valueToString, which turns its first value into text. Failures surface as GeneralSAMLException
 * rather than null, except for getSPProvidedIDValue and valueToString.
 */
package com.lanbelor.saml;

import com.lanbelor.saml.signer.GeneralSAMLException;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 helpers on OpenSAML 2: DOM to object and back, and the values of the XSPA / IHE XUA /
 * epSOS attributes of an assertion. A coded attribute value (e.g. XUA's
 * &lt;Role xmlns="urn:hl7-org:v3" code="..."/&gt;) gives its code.
 */
public class SAML2Utils
{
	private static final Logger log = Logger.getLogger(SAML2Utils.class);

	public static final String XSPA_SUBJECT = "urn:oasis:names:tc:xspa:1.0:subject:subject-id";
	public static final String XSPA_ORGANIZATION = "urn:oasis:names:tc:xspa:1.0:subject:organization";
	public static final String XSPA_ORGANIZATION_ID = "urn:oasis:names:tc:xspa:1.0:subject:organization-id";
	public static final String XSPA_PURPOSE_OF_USE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse";
	public static final String XACML_ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";
	public static final String XACML_RESOURCE_ID = "urn:oasis:names:tc:xacml:2.0:resource:resource-id";
	public static final String EPSOS_SPECIALITY = "urn:epsos:names:wp3.4:subject:clinical-speciality";
	public static final String PURPOSE_OF_TRANSACTION = "urn:oasis:names:tc:xspa:1.0:subject:purposeoftransaction";
	public static final String RECIPIENT_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject-category:recipient-subject";

	/**
	 * Guarded by the class lock of the synchronized bootstrap; it is set even when OpenSAML was
	 * found already initialised.
	 */
	private static boolean bootstrapped = false;

	/** runs OpenSAML's DefaultBootstrap once, unless someone did already */
	public static synchronized void bootstrap() throws GeneralSAMLException
	{
		if (bootstrapped)
			return;
		// A registered Assertion builder shows that OpenSAML's configuration is already loaded, so
		// DefaultBootstrap is not run a second time.
		if (Configuration.getBuilderFactory().getBuilder(Assertion.DEFAULT_ELEMENT_NAME) == null)
		{
			try
			{
				DefaultBootstrap.bootstrap();
			}
			catch (Exception e)
			{
				throw new GeneralSAMLException("OpenSAML bootstrap failed", e);
			}
		}
		bootstrapped = true;
	}

	/** the OpenSAML object of a DOM element (Assertion, PolicySetType, ResourceType ...) */
	public static XMLObject fromElement(Element elem) throws GeneralSAMLException
	{
		if (elem == null)
			throw new GeneralSAMLException("SAML2Utils.fromElement: element is null");
		bootstrap();
		// OpenSAML's registry picks the unmarshaller by the element's name or xsi:type; an
		// unregistered element gives null and the exception below.
		Unmarshaller um = Configuration.getUnmarshallerFactory().getUnmarshaller(elem);
		if (um == null)
			throw new GeneralSAMLException("No unmarshaller for {" + elem.getNamespaceURI() + "}" + elem.getLocalName());
		try
		{
			return um.unmarshall(elem);
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Unable to unmarshall {" + elem.getNamespaceURI() + "}" + elem.getLocalName(), e);
		}
	}

	/** the DOM element of an OpenSAML object (the one it already has, or a new one) */
	public static Element toElement(XMLObject obj) throws GeneralSAMLException
	{
		if (obj == null)
			throw new GeneralSAMLException("SAML2Utils.toElement: object is null");
		// An object that still has a cached DOM returns that element; only objects without one are
		// marshalled.
		if (obj.getDOM() != null)
			return obj.getDOM();
		bootstrap();
		Marshaller m = Configuration.getMarshallerFactory().getMarshaller(obj);
		if (m == null)
			throw new GeneralSAMLException("No marshaller for " + obj.getElementQName());
		try
		{
			return m.marshall(obj);
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Unable to marshall " + obj.getElementQName(), e);
		}
	}

	/** the first attribute of that name in the attribute statements */
	public static Attribute getAttribute(String name, Assertion assertion) throws GeneralSAMLException
	{
		if (assertion == null)
			throw new GeneralSAMLException("Assertion is null, unable to get attribute " + name);
		// Statements are searched in order and the first attribute with an equal Name wins; an
		// attribute that is not present is an exception, not null.
		for (AttributeStatement st : assertion.getAttributeStatements())
			for (Attribute a : st.getAttributes())
				if (name.equals(a.getName()))
					return a;
		throw new GeneralSAMLException("Attribute " + name + " not found in assertion " + assertion.getID());
	}

	/** the first value of the attribute as text */
	public static String getAttributeValue(String name, Assertion assertion) throws GeneralSAMLException
	{
		Attribute a = getAttribute(name, assertion);
		List<XMLObject> values = a.getAttributeValues();
		if (values.isEmpty())
			throw new GeneralSAMLException("Attribute " + name + " has no value");
		// Only the first value is read, and further values of a multi-valued attribute are
		// ignored.
		return valueToString(values.get(0));
	}

	/** text of an attribute value: string, URI, or for an element value its code attribute or text */
	public static String valueToString(XMLObject value)
	{
		if (value instanceof XSString)
			return ((XSString) value).getValue();
		if (value instanceof XSURI)
			return ((XSURI) value).getValue();
		// Checks, in order, for a child element with an attribute whose local name is code, in any
		// namespace, and then for the trimmed text; a value wrapping a Role element with code "X"
		// gives "X".
		if (value instanceof XSAny)
		{
			XSAny any = (XSAny) value;
			for (XMLObject c : any.getUnknownXMLObjects())
			{
				if (c instanceof XSAny && ((XSAny) c).getUnknownAttributes() != null)
				{
					for (javax.xml.namespace.QName q : ((XSAny) c).getUnknownAttributes().keySet())
						if (q.getLocalPart().equals("code"))
							return ((XSAny) c).getUnknownAttributes().get(q);
				}
			}
			if (any.getTextContent() != null && any.getTextContent().trim().length() > 0)
				return any.getTextContent().trim();
		}
		// Reached for other value types, or for an XSAny with neither a code nor text: the cached
		// DOM is searched for a child element with a code attribute, else its trimmed text is
		// returned, and without a DOM the result is null.
		Element dom = value.getDOM();
		if (dom != null)
		{
			NodeList nl = dom.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element) nl.item(i)).hasAttribute("code"))
					return ((Element) nl.item(i)).getAttribute("code");
			return dom.getTextContent().trim();
		}
		return null;
	}

	public static String getXSPASubject(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XSPA_SUBJECT, assertion);
	}

	public static String getOrganization(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XSPA_ORGANIZATION, assertion);
	}

	public static String getOrganizationID(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XSPA_ORGANIZATION_ID, assertion);
	}

	public static String getRole(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XACML_ROLE, assertion);
	}

	public static String getPurposeOfUse(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XSPA_PURPOSE_OF_USE, assertion);
	}

	/** the patient id of a TRC (or any) assertion */
	public static String getResourceID(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(XACML_RESOURCE_ID, assertion);
	}

	public static String getSPECIALITY(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(EPSOS_SPECIALITY, assertion);
	}

	public static String getPurposeOfTransaction(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(PURPOSE_OF_TRANSACTION, assertion);
	}

	/** the recipient (e.g. NPI) the assertion was issued for */
	public static String getRecipientSubject(Assertion assertion) throws GeneralSAMLException
	{
		return getAttributeValue(RECIPIENT_SUBJECT, assertion);
	}

	public static String getAuthnContextClassRef(Assertion assertion) throws GeneralSAMLException
	{
		// The first AuthnStatement that has a class reference decides.
		for (AuthnStatement st : assertion.getAuthnStatements())
			if (st.getAuthnContext() != null && st.getAuthnContext().getAuthnContextClassRef() != null)
				return st.getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
		throw new GeneralSAMLException("No AuthnContextClassRef in assertion " + assertion.getID());
	}

	/** the NameID value of the subject */
	public static String getSubjectValue(Subject subject) throws GeneralSAMLException
	{
		if (subject == null || subject.getNameID() == null)
			throw new GeneralSAMLException("Subject has no NameID");
		return subject.getNameID().getValue();
	}

	/** the SPProvidedID of the subject's NameID (null when there is none) */
	public static String getSPProvidedIDValue(Subject subject) throws GeneralSAMLException
	{
		if (subject == null || subject.getNameID() == null)
			throw new GeneralSAMLException("Subject has no NameID");
		// Unlike getSubjectValue, a NameID without SPProvidedID gives null rather than an
		// exception.
		return subject.getNameID().getSPProvidedID();
	}

	/** the country (C=) of a distinguished name, e.g. "CN=ncp.example, O=NCP, C=AT" gives "AT" */
	public static String getCountryCode(String subjectDN) throws GeneralSAMLException
	{
		try
		{
			// LdapName lists the RDNs from the rightmost to the leftmost, so with several C= parts
			// the rightmost one is returned; the type is compared without case, so c=AT matches
			// too.
			for (Rdn rdn : new LdapName(subjectDN).getRdns())
				if (rdn.getType().equalsIgnoreCase("C"))
					return rdn.getValue().toString();
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Unable to parse DN " + subjectDN, e);
		}
		throw new GeneralSAMLException("No country (C=) in DN " + subjectDN);
	}

	public static X509Certificate readX509(InputStream in) throws GeneralSAMLException
	{
		try
		{
			// generateCertificate reads the first certificate from the stream, in DER or PEM form,
			// and the stream is left open for the caller.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (Exception e)
		{
			log.debug("readX509 failed", e);
			throw new GeneralSAMLException("Unable to read X.509 certificate", e);
		}
	}
}
