/*
 * Serves code maps through one shared instance. A lookup first asks getMapper() and then the
 * global code mapper. getMapValByKey turns a map name, a key and an EhrCodeItem field number into
 * one string.
 */
package com.lanbelor.ehr.base.common.codemap;

import com.lanbelor.ehr.base.mapper.interfaces.EhrCodeMapperToolI;
import com.lanbelor.xds.codes.mapping.BaseCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

/**
 * The code maps of the EHR base (<code>&lt;configdir&gt;/codemaps/ehr/</code>); a map it does not
 * have is looked up in the global code maps.
 */
public class EhrCodeMapper extends BaseCodeMapper implements EhrCodeMapperToolI
{
	/**
	 * The instance is created when the class loads, so every caller shares the same maps.
	 */
	private static final EhrCodeMapper instance = new EhrCodeMapper();

	private EhrCodeMapper()
	{
		super("ehr", null);
	}

	public static EhrCodeMapper instance()
	{
		return instance;
	}

	/**
	 * @return the map of that name from the EHR maps, else from the global maps; null if neither
	 *         has it
	 */
	public CodeMap getCodeMap(String name)
	{
		CodeMap cm = getMapper().getCodeMap(name);
		return cm != null ? cm : GlobalCodeMapper.getCodeMapper().getCodeMap(name);
	}

	/**
	 * Throws an exception naming the map or the key when either is missing, rather than returning
	 * null. For example, field CODE_SYSTEM returns the item's code system.
	 */
	public String getMapValByKey(String map, String key, int field) throws Exception
	{
		CodeMap cm = getCodeMap(map);
		if (cm == null)
			throw new Exception("no code map '" + map + "'");
		CodeItem ci = cm.getCodeItem(key);
		if (ci == null)
			throw new Exception("no item '" + key + "' in code map '" + map + "'");
		switch (field)
		{
			case EhrCodeItem.CODE:
				return ci.getCode();
			case EhrCodeItem.CODING_SCHEME:
				return ci.getCodingScheme();
			case EhrCodeItem.CODE_SYSTEM:
				return ci.getCodeSystem();
			case EhrCodeItem.CODE_SYSTEM_NAME:
				return ci.getCodeSystemName();
			case EhrCodeItem.CLASSIFICATION:
				return ci.getClassification();
			case EhrCodeItem.CLASS_CODE:
				return ci.getClassCode();
			// An unknown field number falls through to the display name.
			case EhrCodeItem.DISPLAY:
			default:
				return ci.getDisplay();
		}
	}
}
