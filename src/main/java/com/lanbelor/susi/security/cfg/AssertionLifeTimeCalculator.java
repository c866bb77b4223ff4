/*
 * Reads lifeTime and notBeforeSkew seconds from its configuration element after initialisation,
 * rejecting a non-positive lifetime or a negative skew. It turns an issue instant into NotBefore
 * and NotOnOrAfter dates.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;

import java.util.Date;

/**
 * The validity period of issued assertions (element "AssertionLifeTimeCalculator"): attribute
 * "lifeTime" in seconds (default 3600) from the issue instant, "notBeforeSkew" seconds (default 0)
 * before it as NotBefore to allow for clocks running apart.
 */
public class AssertionLifeTimeCalculator extends CI
{
	private static final long serialVersionUID = 1L;

	private int lifeTime;
	private int notBeforeSkew;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		lifeTime = getAttrValInt("lifeTime", 3600);
		notBeforeSkew = getAttrValInt("notBeforeSkew", 0);
		if (lifeTime <= 0 || notBeforeSkew < 0)
			throw new CodeSystemException("AssertionLifeTimeCalculator: lifeTime must be > 0, notBeforeSkew >= 0 at " + buildCfgHierarchyInfo());
	}

	public Date notBefore(Date issueInstant)
	{
		// The seconds are multiplied as long so that large values cannot overflow int; with skew
		// 300 the result lies 300000 ms before the issue instant.
		return new Date(issueInstant.getTime() - notBeforeSkew * 1000L);
	}

	public Date notOnOrAfter(Date issueInstant)
	{
		return new Date(issueInstant.getTime() + lifeTime * 1000L);
	}
}
