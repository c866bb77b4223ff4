/*
 * Carries the issuer for a new SAML response. createResponse copies it into the response's Issuer
 * element, or leaves that element out when it is null.
 */
package com.lanbelor.authentication.plugin.request;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * What the SAML response of an identity assertion is created with: its issuer.
 */
public class IdentityAssertionCreationRequest extends EhrRequestBase
{
	private static final long serialVersionUID = 7711906512240219855L;

	private String issuer;

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}
}
