/*
 * Answers group questions over the maps of one code mapper, which are split by name suffix into
 * identifier maps and configuration maps. Lookups chain through the group name: getGroupForIdent
 * finds an identifier's group, and getValueForGroup then reads the value from that group's maps.
 * Every lookup asks the subclass for the mapper and filters it again, so a reloaded mapper is seen
 * at once.
 */
package com.lanbelor.xds.codes.mapping;

import java.util.regex.Pattern;

/**
 * Looks up groups (countries, domains, destinations ...) in a code mapper. A group has an
 * identifier map (name ending in the ident marker, e.g. "AT_Identifiers") listing the
 * identifiers that belong to it, and a configuration map (name ending in the cfg marker, e.g.
 * "AT_CFG") with its settings; both markers may be the same, then one map holds both. The group
 * of a map is its group attribute, else its name up to the last '_' (the whole name when it has
 * none).
 */
public abstract class BaseFilterCmAccess
{
	private final String name;
	private final String cfgMarker;
	private final String identMarker;

	/**
	 * @param name shown in messages
	 * @param cfgMarker end of the names of the configuration maps
	 * @param identMarker end of the names of the identifier maps
	 */
	public BaseFilterCmAccess(String name, String cfgMarker, String identMarker)
	{
		this.name = name;
		this.cfgMarker = cfgMarker;
		this.identMarker = identMarker;
	}

	/**
	 * @return the code mapper the maps are looked up in
	 */
	protected abstract CodeMapper getCodeMapperInstance() throws Exception;

	public String getName()
	{
		return name;
	}

	public String getCfgMarker()
	{
		return cfgMarker;
	}

	public String getIdentMarker()
	{
		return identMarker;
	}

	/**
	 * @return the group of a map: its group attribute, else its name up to the last '_'
	 */
	public static String getGroupOfMap(CodeMap cm)
	{
		// Example: with no group attribute, a map named AT_Identifiers belongs to AT, DE_X_CFG
		// belongs to DE_X, and a map named NONE belongs to NONE.
		if (cm.getGroup() != null)
			return cm.getGroup();
		String n = cm.getName();
		return n.indexOf('_') == -1 ? n : n.substring(0, n.lastIndexOf('_'));
	}

	/**
	 * @return the identifier maps
	 */
	public CodeMapper getFilteredCodeMapperIdent() throws Exception
	{
		// Pattern.quote keeps regex characters in the marker literal, and the leading .* lets any
		// text come before the marker.
		return getCodeMapperInstance().getFilteredCodeMaps(new String[] { ".*" + Pattern.quote(identMarker) });
	}

	/**
	 * @return the configuration maps
	 */
	public CodeMapper getFilteredCodeMapperCfg() throws Exception
	{
		return getCodeMapperInstance().getFilteredCodeMaps(new String[] { ".*" + Pattern.quote(cfgMarker) });
	}

	/**
	 * @return the group whose identifier map holds an item with this value, or null
	 */
	public String getGroupForIdent(String ident) throws Exception
	{
		return getGroupForIdent(ident, null);
	}

	/**
	 * @param key when not null, only the item with this key is compared
	 * @return the group whose identifier map holds an item (with that key) of this value, or null
	 */
	public String getGroupForIdent(String ident, String key) throws Exception
	{
		if (ident == null)
			return null;
		// The first map and item found win. Their order comes from getMapCodes, so a value listed
		// in two groups gives whichever comes first there.
		for (CodeMap cm : getFilteredCodeMapperIdent().getMapCodes().values())
		{
			for (CodeItem ci : cm.values())
			{
				// With a key, e.g. key oid and ident 1.2.3, only items keyed oid that hold that
				// value count; without a key any item value matches.
				if ((key == null || key.equals(ci.getKey())) && ident.equals(ci.getValue()))
					return getGroupOfMap(cm);
			}
		}
		return null;
	}

	/**
	 * @return the value of the key in the identifier map of the group, or null
	 */
	public String getIdentForGroup(String group, String key) throws Exception
	{
		return getValueForGroup(getFilteredCodeMapperIdent(), group, key);
	}

	/**
	 * @return the value of the key in the configuration map of the group, or null
	 */
	public String getCfgForGroup(String group, String key) throws Exception
	{
		return getValueForGroup(getFilteredCodeMapperCfg(), group, key);
	}

	/**
	 * @return the configuration value of the key for the group of the identifier, or null
	 */
	public String getCfgForIdent(String ident, String key) throws Exception
	{
		// Example: if AT_Identifiers holds an item with the value 1.2.3, getCfgForIdent("1.2.3",
		// "url") returns the url item of AT_CFG.
		String group = getGroupForIdent(ident);
		return group == null ? null : getCfgForGroup(group, key);
	}

	/**
	 * @return the identifier of the key for the group of the identifier, or null
	 */
	public String getIdentForIdent(String ident, String key) throws Exception
	{
		String group = getGroupForIdent(ident);
		return group == null ? null : getIdentForGroup(group, key);
	}

	/**
	 * @return the group whose configuration map holds an item with this key or value, or null
	 */
	public String getGroupForCfg(String keyOrValue) throws Exception
	{
		CodeMap cm = getMapForKeyValue(keyOrValue);
		return cm == null ? null : getGroupOfMap(cm);
	}

	/**
	 * @return the configuration value of the key for the group found by {@link #getGroupForCfg}, or
	 *         null
	 */
	public String getCfgForCfg(String keyOrValue, String key) throws Exception
	{
		String group = getGroupForCfg(keyOrValue);
		return group == null ? null : getCfgForGroup(group, key);
	}

	/**
	 * @return the first configuration map holding an item with this key or value, or null
	 */
	public CodeMap getMapForKeyValue(String keyOrValue) throws Exception
	{
		if (keyOrValue == null)
			return null;
		for (CodeMap cm : getFilteredCodeMapperCfg().getMapCodes().values())
		{
			// Keys are checked before values, so within one map either one suffices; across maps,
			// the first map with either wins.
			if (cm.containsKey(keyOrValue))
				return cm;
			for (CodeItem ci : cm.values())
			{
				if (keyOrValue.equals(ci.getValue()))
					return cm;
			}
		}
		return null;
	}

	private static String getValueForGroup(CodeMapper maps, String group, String key)
	{
		if (group == null)
			return null;
		// Several maps may share a group; the first one that holds the key supplies the value, and
		// the others are not consulted.
		for (CodeMap cm : maps.getMapCodes().values())
		{
			if (group.equals(getGroupOfMap(cm)))
			{
				String v = cm.getCIValue(key, null);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + ", cfg *" + cfgMarker + ", ident *" + identMarker + "]";
	}
}
