/*
 * Names one configuration value by group, section and key; EhrConfigBase passes getPath and getKey
 * to the configuration lookups.
 */
package com.lanbelor.ehr.base.config;

/**
 * Address of one value in the configuration of a plug-in: group and section (the nodes below the
 * plug-in's configuration) and the key of the value.
 */
public class CfgKeyDefine
{
	private final String group;
	private final String section;
	private final String key;

	public CfgKeyDefine(String group, String section, String key)
	{
		this.group = group;
		this.section = section;
		this.key = key;
	}

	public String getGroup()
	{
		return group;
	}

	public String getSection()
	{
		return section;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * @return {group, section}, the node path of the value
	 */
	public String[] getPath()
	{
		// Returns a new array on each call, so a caller that changes it does not change this key.
		return new String[] { group, section };
	}

	@Override
	public String toString()
	{
		return group + "/" + section + "/" + key;
	}
}
