/*
 * Copies a coded value from the received assertion into the one being built. The resolver yields
 * an attribute name. The DOM is then searched through AttributeStatement, Attribute with that Name
 * and AttributeValue, and the first child element carrying a code becomes a new
 * CodedAttributeValue. That value keeps the element's local name and its optional code system,
 * code system name and display name.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.attributes.CodedAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A coded attribute value taken over unchanged from the assertion received: its resolver names the
 * attribute of that assertion whose first coded value (an element with a code, e.g. &lt;Role
 * code=".." codeSystem=".."/&gt;) is issued again. No assertion or no such value, no attribute.
 */
public class SAMLClonedCodedAttribute extends SAMLAttributeResource
{
	private static final long serialVersionUID = 1L;

	private static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Override
	public GenericAttributeValue createAttributeValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		String source = resolveValue(trans, rq, stl);
		// Without a name, a request or an assertion there is nothing to copy, so no attribute is
		// issued.
		if (source == null || rq == null || rq.assertion() == null)
			return null;
		// The nested loops return on the first match, so document order decides which value wins
		// when several qualify.
		for (Element a : children(rq.assertion().assertionElement(), "AttributeStatement"))
			for (Element att : children(a, "Attribute"))
				if (source.equals(att.getAttribute("Name")))
					for (Element v : children(att, "AttributeValue"))
						for (Node n = v.getFirstChild(); n != null; n = n.getNextSibling())
							if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttribute("code"))
							{
								Element ce = (Element) n;
								return new CodedAttributeValue(ce.getLocalName(), ce.getAttribute("code"), attr(ce, "codeSystem"),
										attr(ce, "codeSystemName"), attr(ce, "displayName"));
							}
		// Reaching here means no matching coded element was found; the message is built only when
		// debug logging is on.
		if (stl != null && stl.shouldLog().debug())
			stl.debug("SAMLClonedCodedAttribute: no coded value of '" + source + "' in the assertion received");
		return null;
	}

	private static String attr(Element e, String name)
	{
		// Absent attributes become null rather than the empty string DOM getAttribute returns, so
		// optional parts stay unset.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static java.util.List<Element> children(Element parent, String localName)
	{
		java.util.List<Element> l = new java.util.ArrayList<Element>();
		// Only direct children in the SAML 2.0 assertion namespace match; other namespaces and
		// deeper elements are ignored.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && SAML2_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				l.add((Element) n);
		return l;
	}
}
