/*
 * Exposes the inherited code list's child items as value-set codes, both by lookup of one code and
 * by iteration over all children, each typed as Code.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.ValueSet;

/**
 * Element &lt;valueSet key=".."&gt; with &lt;code&gt; children.
 */
public class ValueSetImpl extends CL implements ValueSet {
	private static final long serialVersionUID = -6071932541092731155L;

	public Code code(String code) throws CodeSystemException {
		// The cast requires the item getCI returns to implement Code.
		return (Code) getCI(code);
	}

	public IteratorCOB<Code> iteratorCodes() {
		return new IteratorCodes(getChilds());
	}
}
