/*
 * Wraps IteratorCOBImpl with a filter that passes only the children implementing CodeSystem, so
 * code systems can be iterated among the other kinds of children.
 */
package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.valueset.model.interfaces.CodeSystem;

import java.util.List;

/**
 * Iterates the children that are CodeSystems.
 */
public class IteratorCodeSystem extends IteratorCOBImpl<CodeSystem> {

	public IteratorCodeSystem(List<? extends CodeObject> childs) {
		super(new COBIteratorFilter() {
			public boolean matches(CodeObject c) {
				return c instanceof CodeSystem;
			}
		}, childs);
	}
}
