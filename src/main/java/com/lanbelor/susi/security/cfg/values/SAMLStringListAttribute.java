/*
 * Resolves a whole list instead of one value and passes it through the resolver's list mapping. It
 * inherits xsType, so the URI subclass changes only the type.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

/**
 * A SAML attribute with several xs:string values, the (mapped) value list of its resolver; an
 * empty list, no attribute.
 */
public class SAMLStringListAttribute extends SAMLStringAttribute
{
	private static final long serialVersionUID = 1L;

	@Override
	public GenericAttributeValue createAttributeValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		List<String> v = resolveValueList(trans, rq, stl);
		SusiValuesResolver<?> r = valueResover();
		// A null list skips mapping, and mapping applies only for ValueResolverBase resolvers.
		if (v != null && r instanceof ValueResolverBase)
			v = ((ValueResolverBase<?>) r).mapValue(v, stl);
		// Null and empty lists, before or after mapping, both leave the attribute out.
		return (v == null || v.isEmpty()) ? null : new GenericAttributeValue(v, xsType());
	}
}
