/*
 * Produces a single-valued attribute from the resolver's value. It serves as the base for the
 * typed and list variants, which override xsType or createAttributeValue and reuse the mapping
 * step.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.translog.log.msg.STL;

import java.util.Collections;

/**
 * A SAML attribute with one xs:string value, the (mapped) value of its resolver; no value, no
 * attribute.
 */
public class SAMLStringAttribute extends SAMLAttributeResource
{
	private static final long serialVersionUID = 1L;

	/** the XML schema type of the values (xs:string here) */
	protected String xsType()
	{
		return GenericAttributeValue.XS_STRING;
	}

	@Override
	public GenericAttributeValue createAttributeValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		String v = mappedValue(trans, rq, stl);
		// A null value, whether raw or after mapping, leaves the attribute out; subclasses that
		// change only xsType keep this single-value path.
		return (v == null) ? null : new GenericAttributeValue(Collections.singletonList(v), xsType());
	}

	/** the value of the resolver, mapped by its mapping resource (and checked when mandatory) */
	protected String mappedValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		String v = resolveValue(trans, rq, stl);
		SusiValuesResolver<?> r = valueResover();
		// Only resolvers extending ValueResolverBase map values; any other resolver's value is
		// returned as resolved.
		return (r instanceof ValueResolverBase) ? ((ValueResolverBase<?>) r).mapValue(v, stl) : v;
	}
}
