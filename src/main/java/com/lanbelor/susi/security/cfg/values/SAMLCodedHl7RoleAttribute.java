/*
 * Changes the generic coded attribute only through its defaults. The configuration attributes
 * "element", "codeSystem" and "codeSystemName" still override each of the three values returned
 * here.
 */
package com.lanbelor.susi.security.cfg.values;

/**
 * The IHE XUA / XSPA role (registered as "SAMLHl7RoleAttribute"): a coded &lt;Role&gt; value, by
 * default of SNOMED CT (2.16.840.1.113883.6.96).
 */
public class SAMLCodedHl7RoleAttribute extends SAMLGenericCodedAttribute
{
	private static final long serialVersionUID = 1L;

	@Override
	protected String defaultElement()
	{
		return "Role";
	}

	@Override
	protected String defaultCodeSystem()
	{
		return "2.16.840.1.113883.6.96";
	}

	@Override
	protected String defaultCodeSystemName()
	{
		return "SNOMED_CT";
	}
}
