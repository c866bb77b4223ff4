/*
 * Predicate that IteratorCOBImpl applies to choose which objects it keeps.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/** Selects configuration objects, e.g. the children of one type. */
public interface COBIteratorFilter
{
	boolean matches(CodeObject c);
}
