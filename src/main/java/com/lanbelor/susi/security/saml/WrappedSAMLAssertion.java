/*
 * Holds an assertion in both DOM and OpenSAML form. Built from an Assertion, both forms are set at
 * once. Built from an element, the object is parsed on first request and then kept.
 */
package com.lanbelor.susi.security.saml;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * A SAML 2.0 assertion of a transaction, as DOM element and (read when first asked for) as
 * OpenSAML object.
 */
public class WrappedSAMLAssertion
{
	private final Element assertionElement;
	private Assertion assertion;

	public WrappedSAMLAssertion(Element assertionElement)
	{
		this.assertionElement = assertionElement;
	}

	public WrappedSAMLAssertion(Assertion assertion) throws GeneralSAMLException
	{
		this.assertion = assertion;
		this.assertionElement = SAML2Utils.toElement(assertion);
	}

	public Element assertionElement()
	{
		return assertionElement;
	}

	/**
	 * Synchronized so that concurrent first calls parse only once and all callers get the same
	 * cached object.
	 */
	public synchronized Assertion assertion() throws GeneralSAMLException
	{
		if (assertion == null)
			assertion = (Assertion) SAML2Utils.fromElement(assertionElement);
		return assertion;
	}
}
