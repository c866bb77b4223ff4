/*
 * Substitutes configured variables into text, reading the pairs fresh from the global "CfgMapper"
 * code map on every call. variables() builds a new list that rplc sorts and applies and that
 * getMapClone copies.
 */
package com.lanbelor.cfgmapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

/**
 * Configuration variables: the code map "CfgMapper" of the global code maps lists variables
 * (keys starting with '$', e.g. "$HOME_COUNTRY") and their values. {@link #rplc(String)} puts
 * the values in place of the variables in a configured text; a variable that is not listed stays
 * as it is.
 */
public class CfgMapper
{
	public static final String CODE_MAP = "CfgMapper";

	/**
	 * @return the text with every listed variable replaced by its value (longer variables first,
	 *         so "$HOME_COUNTRY_REGION" is not taken for "$HOME_COUNTRY"); null for null
	 */
	public static String rplc(String text)
	{
		// Text without a '$' is returned unchanged, without reading the code map.
		if (text == null || text.indexOf('$') == -1)
			return text;
		List<CodeItem> vars = variables();
		// Longest key first: with "$A" and "$A_B" both listed, "x $A_B" gets the value of "$A_B",
		// not the value of "$A" followed by "_B".
		vars.sort((a, b) -> b.getKey().length() - a.getKey().length());
		for (CodeItem ci : vars)
		{
			if (text.indexOf(ci.getKey()) != -1)
				text = text.replace(ci.getKey(), ci.getValue() == null ? "" : ci.getValue());
		}
		return text;
	}

	/**
	 * @return a copy of the variables and their values, in configuration order (empty when there
	 *         are none)
	 */
	public static LinkedHashMap<String, MappingValue> getMapClone()
	{
		LinkedHashMap<String, MappingValue> map = new LinkedHashMap<String, MappingValue>();
		for (CodeItem ci : variables())
			map.put(ci.getKey(), new MappingValue(ci.getKey(), ci.getValue()));
		return map;
	}

	private static List<CodeItem> variables()
	{
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(CODE_MAP);
		List<CodeItem> list = new ArrayList<CodeItem>();
		// A missing code map gives an empty list.
		if (cm != null)
		{
			for (CodeItem ci : cm.values())
			{
				// Keys of one character, such as a lone "$", are skipped.
				if (ci.getKey().length() > 1)
					list.add(ci);
			}
		}
		return list;
	}
}
