/*
 * Eager singleton over the "global" map set. The static getCodeMapper and reloadCodeMapper forward
 * to that instance's getMapper and reloadCM, and CmCountryAccess reads its country maps through
 * it.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps shared by all applications (<code>&lt;configdir&gt;/codemaps/global/</code>): XDS
 * codes, ID domains, countries ("&lt;ISO&gt;_Identifiers", "&lt;ISO&gt;_CFG", "countryCode"), the
 * variables of CfgMapper ...
 */
public class GlobalCodeMapper extends BaseCodeMapper
{
	private static final GlobalCodeMapper instance = new GlobalCodeMapper();

	private GlobalCodeMapper()
	{
		super("global", null);
	}

	public static GlobalCodeMapper instance()
	{
		return instance;
	}

	/**
	 * @return the current global code maps
	 */
	public static CodeMapper getCodeMapper()
	{
		return instance.getMapper();
	}

	/**
	 * Reads the global code maps again.
	 */
	public static void reloadCodeMapper()
	{
		instance.reloadCM();
	}
}
