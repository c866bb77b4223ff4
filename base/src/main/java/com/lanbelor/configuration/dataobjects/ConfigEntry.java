/*
 * Groups the elements of one configuration entry by key, keeping insertion order. Its typed reads
 * of a key mirror those of Configuration but stay within this single entry. Callers fill the entry
 * through getOrCreateConfigElement. The stored-value list is kept apart from the elements and is
 * not updated when they change, so it holds whatever was last given to setStoredValues.
 */
package com.lanbelor.configuration.dataobjects;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of a {@link ConfigNode}: a set of keys with their values, for example one configured
 * proxy service with its name, filters, destination and handler list.
 */
public class ConfigEntry
{
	private final String name;
	private final String dn;
	/**
	 * Keyed by element key. The LinkedHashMap keeps the order in which keys were first added,
	 * which getConfigElements and toString follow, and it holds each key at most once.
	 */
	private final Map<String, ConfigElement> elements = new LinkedHashMap<String, ConfigElement>();
	/** values as read from the directory, "key=value" each; used to detect changes on write */
	private List<byte[]> storedValues = new ArrayList<byte[]>();

	/**
	 * @param name the entry's name within its node (its position, "0", "1", ...)
	 * @param dn the directory entry it was read from, null for an entry not yet stored
	 */
	public ConfigEntry(String name, String dn)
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

	public ConfigElement[] getConfigElements()
	{
		return elements.values().toArray(new ConfigElement[elements.size()]);
	}

	/**
	 * @return the element for the key, or null if the entry has none
	 */
	public ConfigElement getConfigElement(String key)
	{
		return elements.get(key);
	}

	public boolean containsKey(String key)
	{
		return elements.containsKey(key);
	}

	/**
	 * @return the element for the key, created empty if the entry has none yet
	 */
	public ConfigElement getOrCreateConfigElement(String key)
	{
		ConfigElement e = elements.get(key);
		if (e == null)
		{
			e = new ConfigElement(key);
			// The new element has no values, so getStringValue answers null for this key until a
			// value is set.
			elements.put(key, e);
		}
		return e;
	}

	/**
	 * @return the first value of the key, or null if it is not set
	 */
	public String getStringValue(String key)
	{
		ConfigElement e = elements.get(key);
		return e == null ? null : e.getValue();
	}

	/**
	 * @return all values of the key, an empty array if it is not set
	 */
	public String[] getMultiValue(String key)
	{
		ConfigElement e = elements.get(key);
		// Returns a fresh empty array, so callers such as Configuration.getStringMultiValue can
		// loop over the result without a null check.
		return e == null ? new String[0] : e.getValues();
	}

	/**
	 * @return true only if the key's value is "true" (in any case)
	 */
	public boolean getBooleanValue(String key)
	{
		String s = getStringValue(key);
		// The value is trimmed before parsing: "True " gives true, while "yes" or "1" give false.
		return s != null && Boolean.parseBoolean(s.trim());
	}

	/**
	 * @return the key's value as a number, 0 if it is not set or empty
	 * @throws ConfigurationException if the value is not a whole number
	 */
	public int getIntValue(String key) throws ConfigurationException
	{
		String s = getStringValue(key);
		// Unset and blank both read as 0, and " 7 " parses as 7.
		if (s == null || s.trim().length() == 0)
			return 0;
		try
		{
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e)
		{
			// The message names the key and this entry's dn, so the failing value can be traced to
			// the directory entry it came from.
			throw new ConfigurationException("value of '" + key + "' in " + dn + " is not a number: " + s, e);
		}
	}

	/**
	 * @return the key's value as raw bytes, or null if it is not set
	 */
	public byte[] getBinaryValue(String key)
	{
		ConfigElement e = elements.get(key);
		return e == null ? null : e.getBinaryValue();
	}

	public List<byte[]> getStoredValues()
	{
		return storedValues;
	}

	public void setStoredValues(List<byte[]> storedValues)
	{
		this.storedValues = storedValues;
	}

	public String toString()
	{
		return "ConfigEntry " + name + " " + elements.values();
	}
}
