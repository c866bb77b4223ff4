/*
 * Forms one level of the configuration tree, holding child nodes by name and entries by position.
 * Configuration walks the children by name to reach the node whose entries it searches. Both array
 * getters build new arrays, so changing a returned array does not change the node.
 */
package com.lanbelor.configuration.dataobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named node of a configuration tree (a group such as "Spirit-Proxy", or a section below it such
 * as "General"). It holds child nodes and a list of {@link ConfigEntry}s.
 */
public class ConfigNode
{
	private final String name;
	private final String dn;
	/**
	 * Keyed by child name in insertion order; adding a second child with the same name replaces
	 * the first.
	 */
	private final Map<String, ConfigNode> childNodes = new LinkedHashMap<String, ConfigNode>();
	/**
	 * Entries in the order added, which decides which entry answers first in Configuration's
	 * lookups.
	 */
	private final List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

	public ConfigNode(String name, String dn)
	{
		this.name = name;
		this.dn = dn;
	}

	public String getName()
	{
		return name;
	}

	public String getDN()
	{
		return dn;
	}

	/**
	 * @return the entries of this node, in their stored order
	 */
	public ConfigEntry[] getConfigEntries()
	{
		return entries.toArray(new ConfigEntry[entries.size()]);
	}

	public void addConfigEntry(ConfigEntry entry)
	{
		entries.add(entry);
	}

	public ConfigNode[] getChildNodes()
	{
		return childNodes.values().toArray(new ConfigNode[childNodes.size()]);
	}

	/**
	 * @return the child node of that name, or null
	 */
	public ConfigNode getChildNode(String childName)
	{
		return childNodes.get(childName);
	}

	public void addChildNode(ConfigNode node)
	{
		childNodes.put(node.getName(), node);
	}

	public String toString()
	{
		return "ConfigNode " + name + " " + entries + (childNodes.isEmpty() ? "" : " " + childNodes.values());
	}
}
