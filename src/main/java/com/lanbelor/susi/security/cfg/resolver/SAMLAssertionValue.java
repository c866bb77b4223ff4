/*
 * Reads one value from the request's assertion along a path fixed at initialisation. It gives
 * null, or an empty list, when there is no request or no assertion.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A SAML value read from the assertion received: attribute "path" (or the element's value) is the
 * SAMLAssertionReader path. No assertion, no value.
 */
public class SAMLAssertionValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private String path;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		// The "path" attribute wins over the element's value; without either, initialisation
		// fails.
		path = getAttrVal("path", getValue());
		if (path == null)
			throw new CodeSystemException("SAMLAssertionValue without path at " + buildCfgHierarchyInfo());
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		if (rq == null || rq.assertion() == null)
			return null;
		// mandatory is always false here, unlike SAMLAttributeReadValue, which can pass true.
		return SAMLAssertionReader.readString(path, rq.assertion(), false);
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		List<String> l = new ArrayList<String>();
		String v = resolveValue(trans, rq, stl);
		// A null value leaves the list empty rather than holding null.
		if (v != null)
			l.add(v);
		return l;
	}
}
