/*
 * Decides whether an assertion is of the kind named by its key by running the
 * SAMLAssertionXmlFilter children over the assertion's transaction data. The key is required at
 * initialisation because AssertionTypeValuesResolver looks the identification up by it.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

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

	/**
	 * @param data the transaction data of the assertion (SAMLAssertionTransactionData)
	 * @return true when every SAMLAssertionXmlFilter child matches the assertion (and there is one)
	 */
	public boolean identifies(SusiTransactionData data, STL l) throws CodeSystemException
	{
		int filters = 0;
		// Children of other classes are ignored; the first failing filter ends the check with
		// false.
		for (CodeObject c : getChilds())
			if (c instanceof SAMLAssertionXmlFilter)
			{
				filters++;
				if (!((SAMLAssertionXmlFilter) c).filter(data, null, l))
					return false;
			}
		// With no filter child the result is false, so an identification without filters never
		// matches anything.
		return filters > 0;
	}
}
