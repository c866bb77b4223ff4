/*
 * Immutable holder handed to every SAML resolveValue and createAttributeValue call; code that
 * reads assertion() must handle null before using it.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;

/**
 * What a SAML value resolver resolves against: the assertion received (may be null, e.g. when
 * issuing a first assertion).
 */
public class SAMLResolverRq
{
	private final WrappedSAMLAssertion assertion;

	public SAMLResolverRq(WrappedSAMLAssertion assertion)
	{
		this.assertion = assertion;
	}

	public WrappedSAMLAssertion assertion()
	{
		return assertion;
	}
}
