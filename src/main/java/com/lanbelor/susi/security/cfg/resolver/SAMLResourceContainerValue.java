/*
 * Resolves by delegating to another configured SAML attribute. Each call looks that attribute up
 * again by this element's value and forwards the transaction, request and log unchanged. Single
 * and list results both come from the other attribute's own resolver.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * The value of another configured SAML attribute (registered as "SAMLResourceContainer"): this
 * element's value is the name of that SAMLAttributeResource.
 */
public class SAMLResourceContainerValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private SAMLAttributeResource resource() throws SException
	{
		// Looked up on every call and never cached; a missing name raises UnableToResolveValue
		// instead of returning null.
		SAMLAttributeResource r = (SAMLAttributeResource) findInTree(SAMLAttributeResource.class, getValue());
		if (r == null)
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, "no SAML attribute '" + getValue() + "'", buildCfgHierarchyInfo());
		return r;
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		return resource().resolveValue(trans, rq, stl);
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		return resource().resolveValueList(trans, rq, stl);
	}
}
