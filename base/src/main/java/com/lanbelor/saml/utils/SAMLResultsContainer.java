/*
 * Holds up to four assertions of one message (identity, authorization, TRC and PoT), each in two
 * forms: a DOM element and an OpenSAML Assertion. Each form is set and read on its own through
 * plain accessors. Nothing keeps the two forms of one assertion in step, so setting one leaves the
 * other as it was. hasAssertion looks only at the DOM forms.
 */
package com.lanbelor.saml.utils;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * The assertions of one message (or issued together), each as DOM element and as OpenSAML object:
 * the identity (authn) assertion, the authorization assertion with its XACML policy, the epSOS
 * treatment relationship confirmation (TRC) and a proof of treatment (PoT) assertion.
 */
public class SAMLResultsContainer
{
	/**
	 * Each Element and Assertion pair may be null on its own; code that reads one form cannot
	 * assume the other is set.
	 */
	private Element authnAssertion;
	private Assertion authnAssertionOpensaml;
	private Element authzAssertion;
	private Assertion authzAssertionOpensaml;
	private Element trcAssertion;
	private Assertion trcAssertionOpensaml;
	private Element poTAssertion;
	private Assertion poTAssertionOpensaml;

	public Element getAuthnAssertion()
	{
		return authnAssertion;
	}

	public void setAuthnAssertion(Element authnAssertion)
	{
		this.authnAssertion = authnAssertion;
	}

	public Assertion getAuthnAssertionOpensaml()
	{
		return authnAssertionOpensaml;
	}

	public void setAuthnAssertionOpensaml(Assertion authnAssertionOpensaml)
	{
		this.authnAssertionOpensaml = authnAssertionOpensaml;
	}

	public Element getAuthzAssertion()
	{
		return authzAssertion;
	}

	public void setAuthzAssertion(Element authzAssertion)
	{
		this.authzAssertion = authzAssertion;
	}

	public Assertion getAuthzAssertionOpensaml()
	{
		return authzAssertionOpensaml;
	}

	public void setAuthzAssertionOpensaml(Assertion authzAssertionOpensaml)
	{
		this.authzAssertionOpensaml = authzAssertionOpensaml;
	}

	public Element getTrcAssertion()
	{
		return trcAssertion;
	}

	public void setTrcAssertion(Element trcAssertion)
	{
		this.trcAssertion = trcAssertion;
	}

	public Assertion getTrcAssertionOpensaml()
	{
		return trcAssertionOpensaml;
	}

	public void setTrcAssertionOpensaml(Assertion trcAssertionOpensaml)
	{
		this.trcAssertionOpensaml = trcAssertionOpensaml;
	}

	public Element getPoTAssertion()
	{
		return poTAssertion;
	}

	public void setPoTAssertion(Element poTAssertion)
	{
		this.poTAssertion = poTAssertion;
	}

	public Assertion getPoTAssertionOpensaml()
	{
		return poTAssertionOpensaml;
	}

	public void setPoTAssertionOpensaml(Assertion poTAssertionOpensaml)
	{
		this.poTAssertionOpensaml = poTAssertionOpensaml;
	}

	/** true when any assertion is held */
	public boolean hasAssertion()
	{
		// Only the Element fields count: a container that has only authnAssertionOpensaml set
		// returns false.
		return authnAssertion != null || authzAssertion != null || trcAssertion != null || poTAssertion != null;
	}
}
