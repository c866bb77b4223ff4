/*
 * Gives read access to one named configuration tree. The constructor creates an empty root node,
 * which callers fill through getRootNode; the getters then walk from that root along a path of
 * child names to a node and search its entries in stored order. The path walk in getConfigNode is
 * shared by every getter, and getExistingNode turns its null answer into an exception. All typed
 * getters build on getConfigElementContainingKey, so the first entry holding a key decides every
 * single-value read. The three-argument getters are shorthands for a two-level path.
 */
package com.lanbelor.configuration;

import com.lanbelor.configuration.dataobjects.ConfigElement;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.exception.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of one device or module (for example "EldaZo"), read from the configuration
 * directory by {@link com.lanbelor.configuration.manager.ConfigurationManager}: a tree of
 * {@link ConfigNode}s (group, section, ...) whose {@link ConfigEntry}s hold the keys and values.
 * A value is addressed by node path and key, e.g. ("Spirit-Proxy", "General", "LogLevel"); where a
 * node has several entries the first entry holding the key answers. A key no entry holds reads as
 * null (text, binary), false (boolean) or 0 (number); a node path that does not exist is an error
 * (ConfigurationException), except for {@link #getConfigNode(String[])}, which answers null.
 */
public class Configuration
{
	/**
	 * Name of the configuration; it is also given to the root node and appears in every error
	 * message.
	 */
	private final String name;
	/**
	 * Directory name of the configuration, passed on to the root node and shown in error messages
	 * and in toString.
	 */
	private final String dn;
	private final ConfigNode rootNode;

	public Configuration(String name, String dn)
	{
		this.name = name;
		this.dn = dn;
		// The root starts with no children and no entries, so every value getter fails with an
		// exception until nodes are added through getRootNode.
		this.rootNode = new ConfigNode(name, dn);
	}

	public String getName()
	{
		return name;
	}

	public String getDN()
	{
		return dn;
	}

	public ConfigNode getRootNode()
	{
		return rootNode;
	}

	/**
	 * @param path node names from the top, e.g. {"Spirit-Proxy", "Proxy-Service-Registry"}
	 * @return the node, or null if there is none at that path
	 */
	public ConfigNode getConfigNode(String[] path)
	{
		// An empty path answers the root node itself. The loop stops at the first missing name, so
		// for {"A","B"} with no child A the answer is null and B is never looked up.
		ConfigNode node = rootNode;
		for (int i = 0; node != null && i < path.length; i++)
			node = node.getChildNode(path[i]);
		return node;
	}

	/**
	 * @return the first element with that key in the entries of the node, or null if no entry
	 *         holds the key
	 * @throws ConfigurationException if there is no node at that path
	 */
	public ConfigElement getConfigElementContainingKey(String[] path, String key) throws ConfigurationException
	{
		// Entries are searched in stored order, so when entries 0 and 1 both hold the key, entry
		// 0's element is returned and entry 1 is ignored.
		ConfigEntry[] entries = getExistingNode(path).getConfigEntries();
		for (int i = 0; i < entries.length; i++)
			if (entries[i].containsKey(key))
				return entries[i].getConfigElement(key);
		return null;
	}

	/**
	 * @return the entries of the node that hold the key, an empty array if none
	 * @throws ConfigurationException if there is no node at that path
	 */
	public ConfigEntry[] getConfigEntriesContainingConfigElementWithKey(String[] path, String key) throws ConfigurationException
	{
		List<ConfigEntry> list = new ArrayList<ConfigEntry>();
		ConfigEntry[] entries = getExistingNode(path).getConfigEntries();
		for (int i = 0; i < entries.length; i++)
			if (entries[i].containsKey(key))
				list.add(entries[i]);
		return list.toArray(new ConfigEntry[list.size()]);
	}

	/**
	 * @return all values of the key over all entries of the node, in order; an empty array if none
	 * @throws ConfigurationException if there is no node at that path
	 */
	public String[] getStringMultiValue(String[] path, String key) throws ConfigurationException
	{
		List<String> list = new ArrayList<String>();
		// Only entries holding the key are visited, and their values are appended entry by entry:
		// entry 0 with {a,b} and entry 1 with {c} give {a,b,c}.
		ConfigEntry[] entries = getConfigEntriesContainingConfigElementWithKey(path, key);
		for (int i = 0; i < entries.length; i++)
			for (String v : entries[i].getMultiValue(key))
				list.add(v);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return the first value of the key in the node, null if no entry holds it
	 * @throws ConfigurationException if there is no node at that path
	 */
	public String getStringValue(String[] path, String key) throws ConfigurationException
	{
		ConfigElement e = getConfigElementContainingKey(path, key);
		return e == null ? null : e.getValue();
	}

	/**
	 * @return true only if the value is "true" (in any case); false if no entry holds the key
	 * @throws ConfigurationException if there is no node at that path
	 */
	public boolean getBooleanValue(String[] path, String key) throws ConfigurationException
	{
		String s = getStringValue(path, key);
		// Boolean.parseBoolean accepts only "true" in any case, so " TRUE " gives true after
		// trimming, while "yes" or "1" give false.
		return s != null && Boolean.parseBoolean(s.trim());
	}

	/**
	 * @return the value as a number, 0 if no entry holds the key or the value is empty
	 * @throws ConfigurationException if there is no node at that path or the value is not a whole
	 *             number
	 */
	public int getIntValue(String[] path, String key) throws ConfigurationException
	{
		String s = getStringValue(path, key);
		// A missing key and a blank value both read as 0 rather than as an error.
		if (s == null || s.trim().length() == 0)
			return 0;
		try
		{
			// Trimming lets " 42 " parse as 42. A value beyond the int range, such as 3000000000,
			// fails like any other non-number.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e)
		{
			// The message joins path and key with slashes: path {"G","S"} with key "K" gives
			// "G/S/K".
			throw new ConfigurationException("value of " + String.join("/", path) + "/" + key + " in " + name + " is not a number: " + s, e);
		}
	}

	/**
	 * @return the value as raw bytes, null if no entry holds the key
	 * @throws ConfigurationException if there is no node at that path
	 */
	public byte[] getBinaryValue(String[] path, String key) throws ConfigurationException
	{
		ConfigElement e = getConfigElementContainingKey(path, key);
		return e == null ? null : e.getBinaryValue();
	}

	public String getStringValue(String group, String section, String key) throws ConfigurationException
	{
		// Builds a two-element path, so the key is looked up only in the section node directly
		// below the group.
		return getStringValue(new String[] { group, section }, key);
	}

	public boolean getBooleanValue(String group, String section, String key) throws ConfigurationException
	{
		return getBooleanValue(new String[] { group, section }, key);
	}

	public int getIntValue(String group, String section, String key) throws ConfigurationException
	{
		return getIntValue(new String[] { group, section }, key);
	}

	public byte[] getBinaryValue(String group, String section, String key) throws ConfigurationException
	{
		return getBinaryValue(new String[] { group, section }, key);
	}

	private ConfigNode getExistingNode(String[] path) throws ConfigurationException
	{
		ConfigNode node = getConfigNode(path);
		// getConfigNode answers null for a missing node, and here that becomes an error. This is
		// why the value getters fail on a bad path instead of returning the missing-key default.
		if (node == null)
			throw new ConfigurationException("configuration " + name + " has no node " + String.join("/", path) + " (" + dn + ")");
		return node;
	}

	public String toString()
	{
		return "Configuration " + name + " (" + dn + ")";
	}
}
