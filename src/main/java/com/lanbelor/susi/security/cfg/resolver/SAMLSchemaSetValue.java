/*
 * Resolves SAML values from a code list of the configuration. The list name is read once at
 * initialisation, but the list itself is looked up on each call, so a missing list only fails at
 * resolution time. The single form returns the value of the item keyed by this element's value;
 * the list form returns the values of all children in child order.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A SAML value of a scheme set, a code list of the configuration named by attribute "schemaSet":
 * the value of its item whose key is this element's value; as list, the values of all its items.
 */
public class SAMLSchemaSetValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	private String schemaSet;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		schemaSet = getAttrValNotNull("schemaSet");
	}

	private CL set() throws SException
	{
		CL cl = (CL) findInTree(CL.class, schemaSet);
		if (cl == null)
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, "no scheme set '" + schemaSet + "'", buildCfgHierarchyInfo());
		return cl;
	}

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		try
		{
			CodeItem ci = set().getCI(getValue());
			// An unknown key gives null, not an error, so callers see it as no value.
			return (ci == null) ? null : ci.getValue();
		}
		catch (CodeSystemException e)
		{
			// Code-system failures are rewrapped as UnableToResolveValue with the configuration
			// location, and the cause is kept.
			throw new SException(SExceptionInfoEnforce.UnableToResolveValue, e.getMessage(), buildCfgHierarchyInfo(), e);
		}
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl) throws SException
	{
		List<String> l = new ArrayList<String>();
		// Children with a null value are skipped; the result is never null, only possibly empty.
		for (CodeObject c : set().getChilds())
			if (c.getValue() != null)
				l.add(c.getValue());
		return l;
	}
}
