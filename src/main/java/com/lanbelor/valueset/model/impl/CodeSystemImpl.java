/*
 * A code system built on CL: code looks a key up through getCI, codeNN turns a missing key into a
 * CodeSystemException naming both the key and the code system, and iteratorCodes yields only the
 * Code children.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.CodeSystem;

/**
 * Element &lt;codeSystem key=".." scheme="OID" schemeName=".."&gt; with &lt;code&gt; children.
 */
public class CodeSystemImpl extends CL implements CodeSystem {
	private static final long serialVersionUID = 2235436018413094731L;

	public Code code(String code) throws CodeSystemException {
		return (Code) getCI(code);
	}

	public Code codeNN(String code) throws CodeSystemException {
		Code c = code(code);
		if (c == null)
			throw new CodeSystemException("Code :" + code + ", NOT found in CodeSystem :" + getKey());
		return c;
	}

	public IteratorCOB<Code> iteratorCodes() {
		// Iterates the child list from getChilds, and IteratorCodes skips every child that is not
		// a Code.
		return new IteratorCodes(getChilds());
	}
}
