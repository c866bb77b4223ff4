/*
 * Static helper that reads a string from an assertion by path. Attribute paths go through the
 * parsed OpenSAML object, while other paths walk the DOM element directly. Any failure becomes
 * UnableToReadAssertionValue, and so does a null result when the caller requires a value.
 */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.saml.SAML2Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a value from a SAML assertion by a path:
 * <ul>
 * <li>"Attribute:&lt;name&gt;": the (first) value of the attribute of that name;</li>
 * <li>otherwise child element local names from the Assertion separated by '/', optionally ending
 * in "@attribute", e.g. "Subject/NameID", "Issuer", "Conditions@NotOnOrAfter".</li>
 * </ul>
 */
public class SAMLAssertionReader
{
	public static String readString(String path, WrappedSAMLAssertion assertion, boolean errorIfNull) throws SException
	{
		String value;
		try
		{
			if (path.startsWith("Attribute:"))
			{
				String name = path.substring("Attribute:".length());
				try
				{
					value = SAML2Utils.getAttributeValue(name, assertion.assertion());
				}
				catch (com.lanbelor.saml.signer.GeneralSAMLException e)
				{
					// A SAML error while reading the attribute counts as no value, so errorIfNull
					// decides whether it fails.
					value = null;
				}
			}
			else
				value = readPath(assertion.assertionElement(), path);
		}
		catch (Exception e)
		{
			// Other exceptions, including those from a null path or assertion, are wrapped
			// together with the path.
			throw new SException(SExceptionInfoSTS.UnableToReadAssertionValue, path, "SAMLAssertionReader", e);
		}
		if (value == null && errorIfNull)
			throw new SException(SExceptionInfoSTS.UnableToReadAssertionValue, "no value at " + path, "SAMLAssertionReader");
		return value;
	}

	static String readPath(Element elem, String path)
	{
		String attr = null;
		// Text after the first '@' is an attribute name; e.g. "Subject/NameID@Format" walks to
		// NameID and returns its Format attribute.
		int at = path.indexOf('@');
		if (at != -1)
		{
			attr = path.substring(at + 1);
			path = path.substring(0, at);
		}
		Element cur = elem;
		// Each step takes the first direct child with that local name in any namespace. Empty
		// steps from leading or doubled slashes are skipped, and a missing step yields null.
		for (String step : path.split("/"))
		{
			if (step.length() == 0)
				continue;
			Element next = null;
			for (Node n = cur.getFirstChild(); n != null && next == null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && step.equals(n.getLocalName()))
					next = (Element) n;
			if (next == null)
				return null;
			cur = next;
		}
		if (attr != null)
			return cur.hasAttribute(attr) ? cur.getAttribute(attr) : null;
		// Without an attribute, the element's whole text content is returned, trimmed.
		return cur.getTextContent().trim();
	}
}
