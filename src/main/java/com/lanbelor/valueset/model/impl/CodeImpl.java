/*
 * Codes built on CI: the code is the element key, the display name falls back to that key, and the
 * code system OID and name are looked up on the element first and then on each ancestor in turn.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.valueset.model.interfaces.Code;

/**
 * Element &lt;code key="F" value="Female" [codeSystem=".." codeSystemName=".."]/&gt;: the display name
 * is the value; code system OID and name come from the element, else from the enclosing list
 * (attributes "scheme" or "codeSystem", and "schemeName" or "codeSystemName").
 */
public class CodeImpl extends CI implements Code {
	private static final long serialVersionUID = 4719208533180212650L;

	public String code() {
		return getKey();
	}

	public String displayName() {
		return getValue() != null ? getValue() : getKey();
	}

	public String codeSystem() {
		return inherited("codeSystem", "scheme");
	}

	public String codeSystemName() {
		return inherited("codeSystemName", "schemeName");
	}

	/**
	 * Walks from the parent up to the root, and the nearest ancestor with a value wins. On each
	 * ancestor the list attribute (e.g. scheme) is checked before the element attribute (e.g.
	 * codeSystem). The result is null when no ancestor has either.
	 */
	private String inherited(String own, String list) {
		String v = getAttrVal(own);
		if (v != null)
			return v;
		for (CodeObject p = getParent(); p != null; p = p.getParent()) {
			v = p.getAttrVal(list);
			if (v == null)
				v = p.getAttrVal(own);
			if (v != null)
				return v;
		}
		return null;
	}
}
