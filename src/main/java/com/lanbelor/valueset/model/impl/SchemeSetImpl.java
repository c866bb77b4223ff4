/*
 * Keyed list of Code entries built on CL. Lookups call getCI and cast the result to Code. codeNN
 * turns a null result into a CodeSystemException that names the missing key and this list's key.
 * Both iterators wrap the same getChilds() collection; the filtered one also applies the given
 * COBIteratorFilter.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;

import java.io.Serializable;

/**
 * Coleccion de codelists(SchemeSet) implementada
 *
 *
 */
public class SchemeSetImpl extends CL implements Serializable, SchemeSet {
	private static final long serialVersionUID = -882141548830679375L;

	public SchemeSetImpl() {
	}

	@Override
	public IteratorCOB<Code> iteratorCodes() {
		return new IteratorCodes(getChilds());
	}

	@Override
	public IteratorCOB<Code> iteratorCodesFilter(COBIteratorFilter itf) {
		return new IteratorCodesFilter(itf, getChilds());
	}

	@Override
	public Code code(String code) throws CodeSystemException {
		// A child that is not a Code fails here with ClassCastException, while a null from getCI
		// passes through as null.
		return (Code) getCI(code);
	}

	/**
	 * @return Cogido solicitado, o error en el caso de no existir este
	 */
	@Override
	public Code codeNN(String code) throws CodeSystemException {
		Code c = code(code);
		if (c == null) {
			// For code "X" in list key "L" the message reads "Code :X, NOT found in SchemSet :L".
			throw new CodeSystemException("Code :" + code + ", NOT found in SchemSet :" + getKey());
		}
		return c;
	}

	@Override
	public String scheme() {
		return getAttrVal("scheme");
	}

	@Override
	protected synchronized void addChild(CodeObject ci2Add, boolean isRef, int child2Add) throws CodeSystemException {
		// Adds only synchronized, so concurrent additions to one instance run one at a time.
		super.addChild(ci2Add, isRef, child2Add);
	}

}
