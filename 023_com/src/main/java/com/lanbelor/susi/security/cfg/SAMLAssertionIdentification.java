package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;

/**
 * Configured identification of a kind of assertion (e.g. "IdentityAssertion" or "TRC"): its key
 * names the kind, its children (SAMLAssertionXmlFilter) say how an assertion of that kind is
 * recognised.
 */
public class SAMLAssertionIdentification extends CI
{
	private static final long serialVersionUID = 1L;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		if (getKey() == null)
			throw new CodeSystemException("SAMLAssertionIdentification without key at " + buildCfgHierarchyInfo());
	}
}
