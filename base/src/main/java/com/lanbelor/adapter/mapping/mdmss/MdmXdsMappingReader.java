/*
 * Caches all mappings in a static map keyed by mapping name. The synchronized getter builds the
 * map lazily on first use, and readAllMdmXdsmappings rebuilds it after reloading the HL7 code
 * maps. Lookups by name go through the getter, so they also trigger the first read.
 */
package com.lanbelor.adapter.mapping.mdmss;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;

import java.util.LinkedHashMap;

/**
 * Reads the HL7 v2 mappings: the code maps "&lt;name&gt;_MdmXdsMapping" of the HL7 code mapper
 * (&lt;configdir&gt;/codemaps/hl7/). They are read on first use and again by readAllMdmXdsmappings.
 */
public class MdmXdsMappingReader
{
	public static final String MARKER = "_MdmXdsMapping";

	/**
	 * Null until the first read; after that it is replaced as a whole and never changed in place.
	 */
	private static LinkedHashMap<String, MdmToXdsMapCfg> mappings = null;

	/** reads the code maps again and builds every mapping */
	public static synchronized void readAllMdmXdsmappings() throws Exception
	{
		HL7CodeMapper.instance().reloadCM();
		LinkedHashMap<String, MdmToXdsMapCfg> m = new LinkedHashMap<String, MdmToXdsMapCfg>();
		for (CodeMap cm : HL7CodeMapper.instance().getMapper().getFilteredCodeMaps(new String[] { ".*" + MARKER }).getMapCodes().values())
		{
			// The suffix is cut by its length, so a code map named ADT_A01_MdmXdsMapping gives the
			// mapping name ADT_A01.
			String name = cm.getName().substring(0, cm.getName().length() - MARKER.length());
			m.put(name, new MdmToXdsMapCfg(name, cm));
		}
		// The new map is built aside and assigned only at the end, so a reload that throws leaves
		// the previous mappings in place. Maps handed out earlier keep their old content.
		mappings = m;
	}

	/** @return the mappings by name */
	public static synchronized LinkedHashMap<String, MdmToXdsMapCfg> getMapMdmXdsMappiongs() throws Exception
	{
		if (mappings == null)
			readAllMdmXdsmappings();
		return mappings;
	}

	/** @return the mapping, null if there is none of that name */
	public static MdmToXdsMapCfg getMappingCfg(String name) throws Exception
	{
		return name == null ? null : getMapMdmXdsMappiongs().get(name);
	}
}
