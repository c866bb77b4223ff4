/*
 * Transaction filter that hands matching to a configured assertion identification. The
 * identification name is fixed at initialisation. The identification itself is looked up on each
 * filter call, and its verdict is returned unchanged and logged at debug level.
 */
package com.lanbelor.susi.security.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAssertionIdentification;
import com.lanbelor.translog.log.msg.STL;

/**
 * Selects transactions by the kind of their assertion: attribute "type" (or the element's value)
 * names a SAMLAssertionIdentification of the configuration, the filter matches when it identifies
 * the assertion of the transaction (SAMLAssertionTransactionData).
 */
public class AssertionTypeFilter extends SusiBaseInstanceFilter
{
	private static final long serialVersionUID = 1L;

	private String type;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		// The type attribute takes precedence over the element value; with neither set, loading
		// the configuration fails.
		type = getAttrVal("type", getValue());
		if (type == null)
			throw new CodeSystemException("AssertionTypeFilter without type at " + buildCfgHierarchyInfo());
	}

	@Override
	public boolean filter(SusiTransactionData data, SusiObject obj, STL l) throws CodeSystemException
	{
		SAMLAssertionIdentification id = (SAMLAssertionIdentification) findInTree(SAMLAssertionIdentification.class, type);
		// A missing identification is a configuration error raised on each call, not treated as a
		// non-match.
		if (id == null)
			throw new CodeSystemException("no SAMLAssertionIdentification '" + type + "' for " + buildCfgHierarchyInfo());
		boolean match = id.identifies(data, l);
		// Guarded by shouldLog so the message is only built when debug is enabled.
		if (l != null && l.shouldLog().debug())
			l.debug("AssertionTypeFilter '" + type + "' matches :" + match);
		return match;
	}
}
