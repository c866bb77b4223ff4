/*
 * Single-value string attribute whose value is declared as xs:anyURI; resolution and mapping are
 * inherited unchanged.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/** A SAML attribute with one xs:anyURI value. */
public class SAMLUriAttribute extends SAMLStringAttribute
{
	private static final long serialVersionUID = 1L;

	@Override
	protected String xsType()
	{
		return GenericAttributeValue.XS_ANY_URI;
	}
}
