/*
 * Joins the values of its resolver children into one string, or concatenates their lists, in child
 * order. The children are collected once at initialisation, and at least one is required. Each
 * part's value goes through that part's own mapValue when it is a ValueResolverBase.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * Several SAML values combined into one: the (mapped) values of the child resolvers joined with
 * "separator" (default none), nulls left out; as list, all their values one after another.
 */
public class CombinedSAMLValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private final List<SusiValuesResolver<SAMLResolverRq>> parts = new ArrayList<SusiValuesResolver<SAMLResolverRq>>();

	@SuppressWarnings("unchecked")
	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		for (CodeObject c : getChilds())
			if (c instanceof SusiValuesResolver)
				parts.add((SusiValuesResolver<SAMLResolverRq>) c);
		if (parts.isEmpty())
			throw new CodeSystemException("CombinedSAMLValue without values at " + buildCfgHierarchyInfo());
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		StringBuilder sb = null;
		String sep = getAttrVal("separator", "");
		for (SusiValuesResolver<SAMLResolverRq> p : parts)
		{
			String v = p.resolveValue(trans, rq, stl);
			// Mapping runs before the null check, so what mapValue returns for null decides
			// whether a part counts.
			if (p instanceof ValueResolverBase)
				v = ((ValueResolverBase<?>) p).mapValue(v, stl);
			// Nulls are skipped and the separator goes only between kept values: "A", null and "B"
			// with separator "|" give "A|B"; if all are null the result is null.
			if (v == null)
				continue;
			if (sb == null)
				sb = new StringBuilder(v);
			else
				sb.append(sep).append(v);
		}
		return (sb == null) ? null : sb.toString();
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		List<String> l = new ArrayList<String>();
		for (SusiValuesResolver<SAMLResolverRq> p : parts)
		{
			List<String> v = p.resolveValueList(trans, rq, stl);
			// Null lists are skipped and not mapped; the result is an empty list, never null.
			if (v != null && p instanceof ValueResolverBase)
				v = ((ValueResolverBase<?>) p).mapValue(v, stl);
			if (v != null)
				l.addAll(v);
		}
		return l;
	}
}
