/*
 * Supplies a default element, code system and code system name to the generic coded attribute. The
 * matching configuration attributes override them, and the display name stays configurable with no
 * default.
 */
package com.lanbelor.susi.security.cfg.values;

/**
 * The XSPA purpose of use (registered as "SAMLPOUAttribute"): a coded &lt;PurposeOfUse&gt; value,
 * by default of the NHIN purpose of use codes (2.16.840.1.113883.3.18.7.1).
 */
public class SAMLCodedPurposeOfUseAttribute extends SAMLGenericCodedAttribute
{
	private static final long serialVersionUID = 1L;

	@Override
	protected String defaultElement()
	{
		return "PurposeOfUse";
	}

	@Override
	protected String defaultCodeSystem()
	{
		return "2.16.840.1.113883.3.18.7.1";
	}

	@Override
	protected String defaultCodeSystemName()
	{
		return "nhin-purpose";
	}
}
