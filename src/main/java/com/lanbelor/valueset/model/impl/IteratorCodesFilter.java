/*
 * Works like IteratorCodes, but also applies the caller's filter, and only to children that are
 * already Codes.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.valueset.model.interfaces.Code;

import java.util.List;

/**
 * Iterates the children that are Codes and that the filter accepts.
 */
public class IteratorCodesFilter extends IteratorCOBImpl<Code> {

	public IteratorCodesFilter(final COBIteratorFilter filter, List<? extends CodeObject> childs) {
		super(new COBIteratorFilter() {
			public boolean matches(CodeObject c) {
				// A null filter lets every Code through, which makes this iterator behave like
				// IteratorCodes.
				return c instanceof Code && (filter == null || filter.matches(c));
			}
		}, childs);
	}
}
