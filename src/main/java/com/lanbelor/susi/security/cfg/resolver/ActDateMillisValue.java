/*
 * Resolves to the clock's current milliseconds as a decimal string, read anew on every call.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * The current time in milliseconds since 1970 as SAML value.
 */
public class ActDateMillisValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		return Long.toString(System.currentTimeMillis());
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		// The list holds exactly one value, taken by a clock read separate from any single-value
		// call.
		List<String> l = new ArrayList<String>();
		l.add(resolveValue(trans, rq, stl));
		return l;
	}
}
