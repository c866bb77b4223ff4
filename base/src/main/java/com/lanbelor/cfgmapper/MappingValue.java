/*
 * Immutable pair of a variable name and its value, as copied out by CfgMapper.getMapClone.
 * toString gives "name=value".
 */
package com.lanbelor.cfgmapper;

/**
 * One CfgMapper variable and its value.
 */
public class MappingValue
{
	private final String variable;
	private final String value;

	public MappingValue(String variable, String value)
	{
		this.variable = variable;
		this.value = value;
	}

	/** @return the variable, e.g. "$HOME_COUNTRY" */
	public String getVariable()
	{
		return variable;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return variable + "=" + value;
	}
}
