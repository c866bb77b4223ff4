/*
 * Moves XACML policies into and out of SAML. createPolicyStatement unmarshals DOM Policy and
 * PolicySet elements into OpenSAML objects inside a new XACMLPolicyStatementType. The static
 * getPolicy searches a DOM assertion for the first policy that a statement carries. Reading needs
 * a namespace-aware DOM, because every match is made on namespace URI and local name.
 */
package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XACML-SAML policy statement (xacml-saml:XACMLPolicyStatement) that carries policies in an
 * authorization assertion.
 */
public class XACMLPolicyStatement
{
	public static final String XACML_SAML_NS = "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion";
	public static final String XACML2_POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	private final ArchiveLogMessage l;

	public XACMLPolicyStatement(ArchiveLogMessage log)
	{
		this.l = log;
	}

	/** a statement with the given Policy and PolicySet elements (unmarshalled by OpenSAML) */
	@SuppressWarnings("unchecked")
	public XACMLPolicyStatementType createPolicyStatement(Element[] policies) throws GeneralSAMLException
	{
		// Must run before the Configuration lookup below, since the builder factory comes from the
		// OpenSAML configuration that bootstrapping sets up.
		SAML2Utils.bootstrap();
		XMLObjectBuilder<XACMLPolicyStatementType> b = Configuration.getBuilderFactory().getBuilder(XACMLPolicyStatementType.TYPE_NAME_XACML20);
		// The element gets the generic saml:Statement name, with the XACML 2.0 statement type as
		// its xsi:type.
		XACMLPolicyStatementType st = b.buildObject(org.opensaml.saml2.core.Statement.DEFAULT_ELEMENT_NAME,
				XACMLPolicyStatementType.TYPE_NAME_XACML20);
		// PolicySets and Policies go into separate lists, each keeping its input order; a single
		// element of any other type aborts the whole statement.
		for (Element p : policies)
		{
			Object o = SAML2Utils.fromElement(p);
			if (o instanceof PolicySetType)
				st.getPolicySets().add((PolicySetType) o);
			else if (o instanceof PolicyType)
				st.getPolicies().add((PolicyType) o);
			else
				throw new GeneralSAMLException("Not an XACML 2.0 Policy or PolicySet: " + p.getLocalName());
		}
		if (l != null && l.shouldLogFine())
			l.addFine("XACMLPolicyStatement created with " + policies.length + " policies");
		return st;
	}

	/**
	 * The first PolicySet (else Policy) inside an XACMLPolicyStatement of the assertion element;
	 * null when it has none.
	 */
	public static Element getPolicy(Element assertion)
	{
		if (assertion == null)
			return null;
		// First pass: saml:Statement elements anywhere below the assertion whose xsi:type ends in
		// XACMLPolicyStatementType, whatever prefix it uses. A missing xsi:type reads as an empty
		// string and is skipped.
		NodeList statements = assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Statement");
		for (int i = 0; i < statements.getLength(); i++)
		{
			Element st = (Element) statements.item(i);
			String type = st.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			if (!type.endsWith("XACMLPolicyStatementType"))
				continue;
			// Within one statement a PolicySet is preferred over a Policy, even when the Policy
			// comes first.
			Element found = firstChild(st, "PolicySet");
			if (found == null)
				found = firstChild(st, "Policy");
			if (found != null)
				return found;
		}
		// Second pass: statements written under their own element name in the XACML-SAML
		// namespace, tried only when no typed statement held a policy.
		NodeList direct = assertion.getElementsByTagNameNS(XACML_SAML_NS, "XACMLPolicyStatement");
		for (int i = 0; i < direct.getLength(); i++)
		{
			Element found = firstChild((Element) direct.item(i), "PolicySet");
			if (found == null)
				found = firstChild((Element) direct.item(i), "Policy");
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Looks only at direct children, not deeper descendants, and only at elements in the XACML 2.0
	 * policy namespace.
	 */
	private static Element firstChild(Element parent, String localName)
	{
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && XACML2_POLICY_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				return (Element) n;
		}
		return null;
	}
}
