/*
 * Plain configuration item COB; the loader's default for unregistered elements.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;

/**
 * A configuration item.
 */
public class CI extends COB implements CodeItem
{
	private static final long serialVersionUID = 1L;
}
