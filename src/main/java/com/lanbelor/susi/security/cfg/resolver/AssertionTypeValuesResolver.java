/*
 * Picks, for the assertion in the request, the first AssertionTypeValuesResolverItem child whose
 * kind identifies it, and lets that item resolve the value. choose runs the
 * SAMLAssertionIdentification found in the configuration tree under the item's key. Both resolve
 * methods share choose and return null when it finds nothing.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAssertionIdentification;
import com.lanbelor.susi.security.cfg.SAMLAssertionTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * A SAML value depending on the kind of the assertion received: the first AssertionTypeValuesResolverItem
 * child whose kind (SAMLAssertionIdentification of that key) identifies the assertion resolves it.
 * No assertion or no matching kind, no value.
 */
public class AssertionTypeValuesResolver extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private AssertionTypeValuesResolverItem choose(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		if (rq == null || rq.assertion() == null)
			return null;
		// Transaction data that already carries an assertion is reused, so the filters then see
		// that assertion rather than rq.assertion(); otherwise the request's assertion is wrapped.
		SusiTransactionData data = (trans instanceof SAMLAssertionTransactionData) ? trans : new SAMLAssertionTransactionData(rq.assertion());
		try
		{
			for (CodeObject c : getChilds())
				if (c instanceof AssertionTypeValuesResolverItem)
				{
					// The item's key must name a configured identification; a missing one is a
					// configuration error, not a non-match.
					SAMLAssertionIdentification id = (SAMLAssertionIdentification) findInTree(SAMLAssertionIdentification.class, c.getKey());
					if (id == null)
						throw new CodeSystemException("no SAMLAssertionIdentification '" + c.getKey() + "' for " + buildCfgHierarchyInfo());
					if (id.identifies(data, stl))
						return (AssertionTypeValuesResolverItem) c;
				}
		}
		catch (CodeSystemException e)
		{
			// Configuration errors from the lookup and from the filters both surface as
			// UnableToResolveValue.
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, e.getMessage(), buildCfgHierarchyInfo(), e);
		}
		return null;
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		AssertionTypeValuesResolverItem item = choose(trans, rq, stl);
		return (item == null) ? null : item.resolveValue(trans, rq, stl);
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		AssertionTypeValuesResolverItem item = choose(trans, rq, stl);
		// The list form also yields null, not an empty list, when no kind matches.
		return (item == null) ? null : item.resolveValueList(trans, rq, stl);
	}
}
