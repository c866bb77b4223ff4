/*
 * Root list of a configuration tree; as a CL, getCL lookups find it.
 */
package com.lanbelor.codesystem.model;

/**
 * A code system: the root list of a configuration tree.
 */
public class CS extends CL
{
	private static final long serialVersionUID = 1L;
}
