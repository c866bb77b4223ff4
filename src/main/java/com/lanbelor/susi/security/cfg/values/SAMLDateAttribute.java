/*
 * Resolves and maps exactly like the string attribute; only the declared XML schema type of its
 * single value differs.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/** A SAML attribute with one xs:dateTime value (e.g. resolved by ActDateValue). */
public class SAMLDateAttribute extends SAMLStringAttribute
{
	private static final long serialVersionUID = 1L;

	@Override
	protected String xsType()
	{
		return GenericAttributeValue.XS_DATE_TIME;
	}
}
