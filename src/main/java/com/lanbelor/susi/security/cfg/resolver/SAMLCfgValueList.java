/*
 * Builds a list from the values of its children or, when none of them has one, from its own value
 * split at a separator; the single value is the list's first entry.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured list of SAML values: the values of the element's children or, without children,
 * its own value split at "separator" (default ","). The single value is the first of the list.
 */
public class SAMLCfgValueList extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		List<String> l = resolveValueList(trans, rq, stl);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		List<String> l = new ArrayList<String>();
		for (CodeObject c : getChilds())
			if (c.getValue() != null)
				l.add(c.getValue());
		// Pattern.quote makes the separator literal, so "." or "|" work unchanged; parts are
		// trimmed and blanks dropped, so "a, b,,c" gives a, b and c.
		if (l.isEmpty() && getValue() != null)
			for (String s : getValue().split(java.util.regex.Pattern.quote(getAttrVal("separator", ","))))
				if (s.trim().length() > 0)
					l.add(s.trim());
		return l;
	}
}
