/*
 * Holds one node of a configuration tree and answers lookups on it. The loader calls initCOB first
 * to store attributes and resolve the key and value. It then adds the children with addChild,
 * which also sets their parent unless a child is a reference, and calls afterInitCS last. Lookups
 * see only direct children, except findInTree, which searches the whole tree from its root.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration object (COB): one element of a configuration tree read from XML (see
 * COBClassModel), with the element name, a key (attribute "key", else the first of
 * alternativeKeyAttribute() that is set), a value (attribute "value", else the element text), all
 * attributes and the child objects. afterInitCS() runs once the object and all its children are
 * read (children first).
 */
public abstract class COB implements CodeObject, Serializable
{
	private static final long serialVersionUID = 1L;

	private String elementName;
	private String key;
	private String value;
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private final ArrayList<CodeObject> childs = new ArrayList<CodeObject>();
	private COB parent;

	/** called by the loader before the children are added */
	public void initCOB(String elementName, Map<String, String> attrs, String text)
	{
		this.elementName = elementName;
		if (attrs != null)
			attributes.putAll(attrs);
		// With no "key" attribute and alternativeKeyAttribute() returning ["code","name"],
		// attributes code="A1" name="x" give the key "A1". If none of them is set, the key stays
		// null.
		key = attributes.get("key");
		if (key == null)
			for (String alt : alternativeKeyAttribute())
				if (attributes.get(alt) != null)
				{
					key = attributes.get(alt);
					break;
				}
		value = attributes.get("value");
		// The value attribute wins over text. Text is trimmed and ignored when blank, so "  abc
		// \n" gives "abc" and whitespace between child elements gives null.
		if (value == null && text != null && text.trim().length() > 0)
			value = text.trim();
	}

	/** attributes that serve as key when "key" is not set */
	public List<String> alternativeKeyAttribute()
	{
		return Collections.emptyList();
	}

	/** runs after the object and its children are read; overriders call super first */
	public void afterInitCS() throws CodeSystemException
	{
	}

	/**
	 * @param isRef the child is a reference to an object of another tree (its parent stays)
	 * @param child2Add position, -1 to append
	 */
	protected synchronized void addChild(CodeObject ci2Add, boolean isRef, int child2Add) throws CodeSystemException
	{
		if (ci2Add == null)
			throw new CodeSystemException("null child for " + buildCfgHierarchyInfo());
		// An out-of-range position appends: with three children, 5 or -1 append, 3 also inserts at
		// the end, and 0 inserts first.
		if (child2Add < 0 || child2Add > childs.size())
			childs.add(ci2Add);
		else
			childs.add(child2Add, ci2Add);
		// A reference keeps its own parent, so it stays attached to its own tree while it is
		// listed here.
		if (!isRef && ci2Add instanceof COB)
			((COB) ci2Add).parent = this;
	}

	public void addChild(CodeObject child) throws CodeSystemException
	{
		addChild(child, false, -1);
	}

	public String getElementName()
	{
		return elementName;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public Map<String, String> getAttributes()
	{
		// The live map is returned; changing it does not change the key or value already resolved.
		return attributes;
	}

	public String getAttrVal(String name)
	{
		return attributes.get(name);
	}

	public String getAttrVal(String name, String def)
	{
		String v = attributes.get(name);
		return (v == null) ? def : v;
	}

	public String getAttrValNotNull(String name) throws CodeSystemException
	{
		String v = attributes.get(name);
		if (v == null)
			throw new CodeSystemException("Attribute '" + name + "' missing at " + buildCfgHierarchyInfo());
		return v;
	}

	/** "true"/"false" (any case); another or no value gives def */
	public boolean getAttrValBool(String name, boolean def)
	{
		String v = attributes.get(name);
		if (v == null)
			return def;
		v = v.trim();
		if (v.equalsIgnoreCase("true"))
			return true;
		if (v.equalsIgnoreCase("false"))
			return false;
		// Values such as "yes" or "1" fall back to def, like a missing attribute.
		return def;
	}

	public int getAttrValInt(String name, int def)
	{
		String v = attributes.get(name);
		// Non-numeric text throws NumberFormatException from Integer.parseInt; blank or missing
		// gives def.
		return (v == null || v.trim().length() == 0) ? def : Integer.parseInt(v.trim());
	}

	public CodeItem getCI(String key) throws CodeSystemException
	{
		return (CodeItem) child(key, CodeItem.class);
	}

	public CodeList getCL(String key) throws CodeSystemException
	{
		return (CodeList) child(key, CodeList.class);
	}

	private CodeObject child(String key, Class<?> type)
	{
		// A null key never matches, even a child whose key is null.
		if (key == null)
			return null;
		for (CodeObject c : childs)
			if (type.isInstance(c) && key.equals(c.getKey()))
				return c;
		return null;
	}

	public List<CodeObject> getChilds()
	{
		return childs;
	}

	public CodeObject getParent()
	{
		return parent;
	}

	/**
	 * @return the first object of that type (with that key, unless key is null) in the configuration
	 *         tree this object belongs to, searched depth first from the tree's root; null if none
	 */
	public COB findInTree(Class<?> type, String key)
	{
		COB root = this;
		while (root.parent != null)
			root = root.parent;
		return root.find(type, key);
	}

	private COB find(Class<?> type, String k)
	{
		// The start node itself can match, and a null key matches any object of the type.
		if (type.isInstance(this) && (k == null || k.equals(key)))
			return this;
		for (CodeObject c : childs)
			if (c instanceof COB)
			{
				COB f = ((COB) c).find(type, k);
				if (f != null)
					return f;
			}
		return null;
	}

	public String buildCfgHierarchyInfo()
	{
		// A null key shows as "[null]", e.g. "CI[null]". The element name falls back to the class
		// name before initCOB has run.
		String me = (elementName != null ? elementName : getClass().getSimpleName()) + "[" + key + "]";
		return (parent == null) ? me : parent.buildCfgHierarchyInfo() + "/" + me;
	}

	@Override
	public String toString()
	{
		return buildCfgHierarchyInfo() + (value != null ? "=" + value : "");
	}
}
