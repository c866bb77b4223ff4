/*
 * Common base that binds SAML resolvers to SAMLResolverRq requests and reports them as the SAML
 * resolver type.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.core.resolver.ValueResolverBase;

/**
 * Base of the configured resolvers of SAML attribute values.
 */
public abstract class SAMLValueResolverBase extends ValueResolverBase<SAMLResolverRq>
{
	private static final long serialVersionUID = 1L;

	public ValuesResolverType type()
	{
		return ValuesResolverType.SAML;
	}
}
