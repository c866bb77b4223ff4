/*
 * Delegates both resolve methods to the SAMLAssertionItem named by its own value, looked up in the
 * configuration tree on every call.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAssertionItem;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * A SAML value resolved by a SAMLAssertionItem of the configuration, named by this element's value,
 * so that one item serves several attributes.
 */
public class SAMLAssertionValueResolver extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private SAMLAssertionItem item() throws SException
	{
		SAMLAssertionItem item = (SAMLAssertionItem) findInTree(SAMLAssertionItem.class, getValue());
		// An unknown name is reported only when a value is resolved, not at initialisation, as
		// UnableToResolveValue.
		if (item == null)
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, "no SAMLAssertionItem '" + getValue() + "'", buildCfgHierarchyInfo());
		return item;
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		// The same item serves every resolver that names it, so a change to that item affects all
		// of them.
		return item().resolveValue(trans, rq, stl);
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		return item().resolveValueList(trans, rq, stl);
	}
}
