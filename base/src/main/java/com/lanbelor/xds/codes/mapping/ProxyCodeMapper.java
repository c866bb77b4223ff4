/*
 * Eager singleton for the "proxy" map set that also offers group lookups over its maps. One shared
 * access for HISP groups is created with the instance, and fresh accesses for other name suffixes
 * are made on demand. Both kinds are MapperFilterCmAccess objects bound to this mapper, so they go
 * through its getMapper().
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps of the proxy (<code>&lt;configdir&gt;/codemaps/proxy/</code>): handler injections,
 * content filters, service and handler settings, HL7 v2 destinations, HISP groups ...
 */
public class ProxyCodeMapper extends BaseCodeMapper
{
	/** markers of the HISP groups: maps "&lt;group&gt;_HISP" hold the addresses and settings */
	public static final String HISP_MARKER = "_HISP";

	private static final ProxyCodeMapper instance = new ProxyCodeMapper();

	/**
	 * Uses the same marker for settings and identifiers, so both come from one "<group>_HISP" map.
	 */
	private final BaseFilterCmAccess hispAccess = new MapperFilterCmAccess(this, "HISP", HISP_MARKER, HISP_MARKER);

	private ProxyCodeMapper()
	{
		super("proxy", null);
	}

	public static ProxyCodeMapper instance()
	{
		return instance;
	}

	/**
	 * @return the current proxy code maps
	 */
	public static CodeMapper getCodeMapper()
	{
		return instance.getMapper();
	}

	/**
	 * @return group lookups over the HISP maps (names ending in "_HISP")
	 */
	public static BaseFilterCmAccess hispFilterAccess()
	{
		return instance.hispAccess;
	}

	/**
	 * @param cfgMarker end of the names of the configuration maps
	 * @param identMarker end of the names of the identifier maps; null for the same as cfgMarker
	 * @return group lookups over the proxy maps
	 */
	public BaseFilterCmAccess getFilterAccess(String cfgMarker, String identMarker)
	{
		// Builds a new access on each call. For example, ("_DEST", null) gives one where both
		// marker roles use "_DEST", and that string is also its name.
		return new MapperFilterCmAccess(this, cfgMarker, cfgMarker, identMarker != null ? identMarker : cfgMarker);
	}
}
