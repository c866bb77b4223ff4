/*
 * Holds one key and its values as a list of byte arrays, so text and binary values share one
 * store. Text is encoded as UTF-8 on write and decoded as UTF-8 on read, and the single-value
 * getters see only the first stored value. Every setter clears the list first, while addValue
 * appends to it.
 */
package com.lanbelor.configuration.dataobjects;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One key of a {@link ConfigEntry} with its values: one value for a plain setting, several for a
 * multi-valued one (for example a list of handler names), raw bytes for a binary one (for example
 * a key store).
 */
public class ConfigElement
{
	private final String key;
	/**
	 * Values in stored order; index 0 answers getValue and getBinaryValue. An empty list means the
	 * key is present but has no value.
	 */
	private final List<byte[]> values = new ArrayList<byte[]>();

	public ConfigElement(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * @return the first value as text, or null if the element has no value
	 */
	public String getValue()
	{
		return values.isEmpty() ? null : new String(values.get(0), StandardCharsets.UTF_8);
	}

	/**
	 * @return all values as text, in their stored order
	 */
	public String[] getValues()
	{
		String[] s = new String[values.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = new String(values.get(i), StandardCharsets.UTF_8);
		return s;
	}

	/**
	 * @return the first value as raw bytes, or null if the element has no value
	 */
	public byte[] getBinaryValue()
	{
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Replaces all values by this one; null removes all values. The change is stored by
	 * ConfigurationManager.writeConfiguration.
	 */
	public void setValue(String value)
	{
		values.clear();
		if (value != null)
			values.add(value.getBytes(StandardCharsets.UTF_8));
	}

	public void setValues(String[] newValues)
	{
		values.clear();
		// A null array leaves the element empty, the same as setValue(null).
		for (int i = 0; newValues != null && i < newValues.length; i++)
			addValue(newValues[i].getBytes(StandardCharsets.UTF_8));
	}

	public void setBinaryValue(byte[] value)
	{
		values.clear();
		if (value != null)
			values.add(value);
	}

	public void addValue(byte[] value)
	{
		values.add(value);
	}

	public List<byte[]> getRawValues()
	{
		// Returns the live list rather than a copy, so changes made through it change this
		// element.
		return values;
	}

	public String toString()
	{
		// One value prints as key=value; zero or several values print as a bracketed list, for
		// example k=[a, b] or k=[].
		return key + "=" + (values.size() == 1 ? getValue() : java.util.Arrays.toString(getValues()));
	}
}
