/*
 * Wraps IteratorCOBImpl with a filter that passes only ValueSet children, so value sets can be
 * iterated among the other kinds of children.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.valueset.model.interfaces.ValueSet;

import java.util.List;

/**
 * Iterates the children that are ValueSets.
 */
public class IteratorValueSet extends IteratorCOBImpl<ValueSet> {

	public IteratorValueSet(List<? extends CodeObject> childs) {
		super(new COBIteratorFilter() {
			public boolean matches(CodeObject c) {
				return c instanceof ValueSet;
			}
		}, childs);
	}
}
