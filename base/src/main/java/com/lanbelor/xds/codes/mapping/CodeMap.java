/*
 * Code map as an insertion-ordered LinkedHashMap from item key to CodeItem, with a name and an
 * optional group. Items go in through addCodeItem under their current key. The typed getters add
 * defaults and parsing on top of get: getCIValue is the base that the boolean, int and not-null
 * variants all call, so they all treat a missing item and a null value alike.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * A named map of code items, keyed by the item key, in the order of the configuration. The
 * group ties maps together (for example all maps of one country); it may be null.
 */
public class CodeMap extends java.util.LinkedHashMap<String, CodeItem>
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String group;

	public CodeMap()
	{
	}

	/**
	 * The form callers use to build a map in code: only name and group are kept; the other
	 * arguments have no use here.
	 */
	public CodeMap(String id, String name, String description, String group, String codingScheme, String classification)
	{
		this.name = name;
		this.group = group;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	/**
	 * Adds the item under its key; an item with the same key is replaced.
	 */
	public void addCodeItem(CodeItem ci)
	{
		// The key comes from getKey at insert time. When an existing key is replaced, the entry
		// keeps its first insertion position in the iteration order.
		put(ci.getKey(), ci);
	}

	/**
	 * @return the item for the key, or null
	 */
	public CodeItem getCodeItem(String key)
	{
		return get(key);
	}

	/**
	 * @throws IllegalArgumentException when the map holds no item for the key
	 */
	public CodeItem getCodeItemNotNull(String key)
	{
		CodeItem ci = get(key);
		if (ci == null)
			throw new IllegalArgumentException("CodeMap '" + name + "': no item for key '" + key + "'");
		return ci;
	}

	/**
	 * @return the value of the item for the key, or def when there is no item or its value is null
	 */
	public String getCIValue(String key, String def)
	{
		CodeItem ci = get(key);
		if (ci == null || ci.getValue() == null)
			return def;
		return ci.getValue();
	}

	/**
	 * @return the value of the item parsed as boolean ("true" in any case is true), or def
	 */
	public boolean getCIValueBool(String key, boolean def)
	{
		String v = getCIValue(key, null);
		if (v == null)
			return def;
		// Any value other than "true" after trimming, such as "yes" or "1", yields false rather
		// than def.
		return Boolean.parseBoolean(v.trim());
	}

	/**
	 * @return the value of the item parsed as int, or def when there is none
	 * @throws NumberFormatException when the value is not a number
	 */
	public int getCIValueInt(String key, int def)
	{
		String v = getCIValue(key, null);
		if (v == null)
			return def;
		// Trimming lets " 30 " parse as 30; an empty or non-numeric value throws instead of
		// falling back to def.
		return Integer.parseInt(v.trim());
	}

	/**
	 * @return the value of the item for the key
	 * @throws Exception when there is no item or its value is null
	 */
	public String getNotNull(String key) throws Exception
	{
		String v = getCIValue(key, null);
		if (v == null)
			throw new Exception("CodeMap '" + name + "': no value for key '" + key + "'");
		return v;
	}

	@Override
	public String toString()
	{
		// Prints e.g. "CodeMap[lang, group DE]" followed by the entries in insertion order.
		return "CodeMap[" + name + (group != null ? ", group " + group : "") + "] " + super.toString();
	}
}
