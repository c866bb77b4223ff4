/*
 * Concrete COB for a configuration property, adding no behavior of its own.
 */
package com.lanbelor.codesystem.model;

/**
 * A configuration property: a setting object (e.g. a value resolver) within a configuration.
 */
public class CP extends COB
{
	private static final long serialVersionUID = 1L;
}
