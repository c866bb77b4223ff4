/*
 * Keeps the issuer read at initialisation and gives access to it, and by name to any other
 * attribute of the same element.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;

/**
 * The token issuer (element "TokenIssuer"): attribute "issuer" is the Issuer of the assertions
 * issued; further attributes are settings of the issuer that resolvers (SAMLTokenIssuerValue)
 * read by name.
 */
public class TokenIssuerCfg extends CI
{
	private static final long serialVersionUID = 1L;

	private String issuer;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		issuer = getAttrValNotNull("issuer");
	}

	public String issuer()
	{
		return issuer;
	}

	/** @return the setting of that name ("issuer" or another attribute), null when not set */
	public String value(String name)
	{
		// "issuer" comes from the value cached at initialisation; every other name is looked up on
		// the element on each call.
		return "issuer".equals(name) ? issuer : getAttrVal(name);
	}
}
