/*
 * Static facade for country lookups: every identifier and setting query goes to one
 * MapperFilterCmAccess over the global code maps. That access is built with the group name
 * "Country", the "_CFG" marker for settings and the "_Identifiers" marker for identifiers. It gets
 * the maps from GlobalCodeMapper through getMapper() rather than holding a map set of its own. The
 * home country comes from CfgMapper instead of the maps.
 */
package com.lanbelor.xds.codes.mapping;

import com.lanbelor.cfgmapper.CfgMapper;

/**
 * Country lookups in the global code maps: "&lt;ISO&gt;_Identifiers" lists the identifiers of a
 * country (HCID, NCP_OID, NCP_IP, XDS domain ...), "&lt;ISO&gt;_CFG" its settings (XdsRegistry,
 * XcpdRspGw, LANG ...). The home country is the CfgMapper variable $HOME_COUNTRY.
 */
public class CmCountryAccess
{
	public static final String IDENT_MARKER = "_Identifiers";
	public static final String CFG_MARKER   = "_CFG";

	/**
	 * The constructor takes the config marker before the identifier marker, matching
	 * MapperFilterCmAccess(mapper, name, cfgMarker, identMarker).
	 */
	private static final BaseFilterCmAccess access =
			new MapperFilterCmAccess(GlobalCodeMapper.instance(), "Country", CFG_MARKER, IDENT_MARKER);

	/**
	 * @return the value of $HOME_COUNTRY; the text "$HOME_COUNTRY" itself when it is not set
	 */
	public static String getHomeCountry()
	{
		return CfgMapper.rplc("$HOME_COUNTRY");
	}

	public static boolean isHomeCountry(String country)
	{
		// A null country is never the home country. The comparison is exact and case-sensitive, so
		// "de" does not match "DE". When the variable is unset, the comparison is against the
		// literal "$HOME_COUNTRY".
		return country != null && country.equals(getHomeCountry());
	}

	/**
	 * @return the country one of whose identifiers has this value, or null
	 */
	public static String getGroupForIdent(String ident) throws Exception
	{
		return access.getGroupForIdent(ident);
	}

	/**
	 * @return the country whose identifier <code>key</code> has this value, or null
	 */
	public static String getGroupForIdent(String ident, String key) throws Exception
	{
		return access.getGroupForIdent(ident, key);
	}

	/**
	 * @return the country one of whose identifiers has this value, or null
	 */
	public static String getCountryForIdent(String ident) throws Exception
	{
		// Runs the same lookup as the one-argument getGroupForIdent, under a country-named alias.
		return access.getGroupForIdent(ident);
	}

	/**
	 * @return the setting <code>key</code> of the country of the identifier, or null
	 */
	public static String getCfgForIdent(String ident, String key) throws Exception
	{
		return access.getCfgForIdent(ident, key);
	}

	/**
	 * @return the setting <code>key</code> of the country, or null
	 */
	public static String getCfgForCountry(String country, String key) throws Exception
	{
		// Countries are the groups of the access, so this is the group setting lookup with the
		// country code as group.
		return access.getCfgForGroup(country, key);
	}

	/**
	 * @return the identifier <code>key</code> of the country, or null
	 */
	public static String getIdentForCountry(String country, String key) throws Exception
	{
		return access.getIdentForGroup(country, key);
	}
}
