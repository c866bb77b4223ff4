/*
 * Returns the element's configured value unchanged, ignoring the transaction and the request.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured SAML value: the element's value (attribute "value" or its text).
 */
public class SAMLCfgValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		return getValue();
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		List<String> l = new ArrayList<String>();
		// An unset value gives an empty list rather than a list holding null.
		if (getValue() != null)
			l.add(getValue());
		return l;
	}
}
