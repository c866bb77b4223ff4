/*
 * Builds one coded attribute value from a resolved code. Element, code system, code system name
 * and display name are fixed at configuration initialisation. Each falls back to a protected
 * default method that subclasses override. The code itself is resolved per transaction and passed
 * through the resolver's mapping before the value object is built.
 */
package com.lanbelor.susi.security.cfg.values;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.attributes.CodedAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.translog.log.msg.STL;

/**
 * A SAML attribute with a coded (HL7 v3 CE) value (registered as "SAMLCodedAttribute"): the code
 * is the (mapped) value of its resolver; attributes "element" (local name of the CE element),
 * "codeSystem", "codeSystemName" and "displayName" give the rest.
 */
public class SAMLGenericCodedAttribute extends SAMLAttributeResource
{
	private static final long serialVersionUID = 1L;

	private String element;
	private String codeSystem;
	private String codeSystemName;
	private String displayName;

	/**
	 * The defaults are null here, so a plain configured element must state element and codeSystem
	 * itself.
	 */
	protected String defaultElement()
	{
		return null;
	}

	protected String defaultCodeSystem()
	{
		return null;
	}

	protected String defaultCodeSystemName()
	{
		return null;
	}

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		element = getAttrVal("element", defaultElement());
		codeSystem = getAttrVal("codeSystem", defaultCodeSystem());
		// Both are required: initialisation fails with the configuration location when either is
		// still missing after the defaults are applied.
		if (element == null || codeSystem == null)
			throw new CodeSystemException("coded SAML attribute needs element and codeSystem at " + buildCfgHierarchyInfo());
		codeSystemName = getAttrVal("codeSystemName", defaultCodeSystemName());
		displayName = getAttrVal("displayName", null);
	}

	@Override
	public GenericAttributeValue createAttributeValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		String code = resolveValue(trans, rq, stl);
		SusiValuesResolver<?> r = valueResover();
		if (r instanceof ValueResolverBase)
			code = ((ValueResolverBase<?>) r).mapValue(code, stl);
		// A null code, whether raw or after mapping, yields no attribute.
		return (code == null) ? null : new CodedAttributeValue(element, code, codeSystem, codeSystemName, displayName);
	}
}
