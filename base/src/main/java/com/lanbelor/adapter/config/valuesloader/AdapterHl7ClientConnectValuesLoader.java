/*
 * Lists the HL7 client connection names by cutting the marker off the end of each matching global
 * code map name.
 */
package com.lanbelor.adapter.config.valuesloader;

import java.util.ArrayList;
import java.util.List;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

/**
 * Lists the names of the configured HL7 client connections: the global code maps named
 * "&lt;name&gt;_HL7Connection", in configuration order.
 */
public class AdapterHl7ClientConnectValuesLoader
{
	public static final String HL7_CONNECTION_MARKER = "_HL7Connection";

	/**
	 * @return the connection names (empty when none is configured)
	 */
	public String[] getMultiValues()
	{
		List<String> names = new ArrayList<String>();
		for (CodeMap cm : GlobalCodeMapper.getCodeMapper().getFilteredCodeMaps(new String[] { ".*" + HL7_CONNECTION_MARKER }).getMapCodes().values())
			names.add(cm.getName().substring(0, cm.getName().length() - HL7_CONNECTION_MARKER.length()));
		return names.toArray(new String[names.size()]);
	}
}
