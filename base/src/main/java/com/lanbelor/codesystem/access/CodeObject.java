/*
 * Read-only view of a configuration tree node, implemented by COB. It offers key and value,
 * attribute lookups with and without defaults, child lookup by key, and links up and down the
 * tree.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.List;

/**
 * A configuration object: an element of a configuration tree with a key, a value, attributes and
 * children.
 */
public interface CodeObject
{
	String getKey();

	String getValue();

	/** the attribute, null when it is not set */
	String getAttrVal(String name);

	String getAttrVal(String name, String def);

	/**
	 * Throws instead of returning null when the attribute is missing.
	 */
	String getAttrValNotNull(String name) throws CodeSystemException;

	boolean getAttrValBool(String name, boolean def);

	/** the child item with that key, null when there is none */
	CodeItem getCI(String key) throws CodeSystemException;

	/** the child list with that key, null when there is none */
	CodeList getCL(String key) throws CodeSystemException;

	List<CodeObject> getChilds();

	CodeObject getParent();

	/** where the object stands in its configuration, e.g. "CS[proxy]/CL[roles]/CI[doctor]" */
	String buildCfgHierarchyInfo();
}
