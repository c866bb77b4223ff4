/*
 * Concrete COB for a list of items, the kind that getCL lookups return.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeList;

/**
 * A configuration list: a set of items (e.g. codes).
 */
public class CL extends COB implements CodeList
{
	private static final long serialVersionUID = 1L;
}
