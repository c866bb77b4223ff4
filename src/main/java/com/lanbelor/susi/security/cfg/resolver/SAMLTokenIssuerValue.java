/*
 * Reads one named setting from a token issuer configuration. The issuer is looked up on every call
 * through the optional "tokenIssuer" attribute. The setting name is this element's value, and the
 * result is whatever the issuer returns for it.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A setting of the token issuer (TokenIssuer of the configuration; attribute "tokenIssuer" names
 * it when there are several): this element's value names the setting, e.g. "issuer".
 */
public class SAMLTokenIssuerValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		TokenIssuerCfg t = (TokenIssuerCfg) findInTree(TokenIssuerCfg.class, getAttrVal("tokenIssuer"));
		if (t == null)
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, "no TokenIssuer configured", buildCfgHierarchyInfo());
		return t.value(getValue());
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		List<String> l = new ArrayList<String>();
		// The list form wraps the single value: one element, or an empty list when the setting is
		// null.
		String v = resolveValue(trans, rq, stl);
		if (v != null)
			l.add(v);
		return l;
	}
}
