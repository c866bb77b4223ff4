/*
 * Registry of named CodeMap objects in an insertion-ordered map, filled by addCodeMap and read by
 * name. The ID domain helpers all go through getItem, which fetches one of three fixed map names
 * and looks the key up there; it returns null when either the map or the key is missing.
 * getIdTypeOfDomain then parses the IDDomainInfo value into PidType constants. getFilteredCodeMaps
 * builds a second mapper that shares the same CodeMap objects, so edits to a map show in both.
 */
package com.lanbelor.xds.codes.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * A set of code maps by name, in load order. Besides plain lookups it answers the ID domain
 * questions from three maps:
 * <ul>
 * <li><code>IDDomainCodes</code>: key = domain id (OID), classification = namespace;</li>
 * <li><code>IDDomainInfo</code>: key = domain id, classCode = universal id type (e.g. ISO),
 * classification = patient id type, value = comma-separated {@link PidType} names;</li>
 * <li><code>FacilityIDDomain</code>: key = facility / source id, value = domain id.</li>
 * </ul>
 */
public class CodeMapper
{
	public static final String CM_IDDomainCodes    = "IDDomainCodes";
	public static final String CM_IDDomainInfo     = "IDDomainInfo";
	public static final String CM_FacilityIDDomain = "FacilityIDDomain";

	/**
	 * The roles a patient id of a domain plays.
	 */
	public enum PidType
	{
		/** id of the XDS affinity domain */
		XDS_ID,
		/** primary (source) id */
		PRIM_ID
	}

	/**
	 * Keyed by CodeMap name; the insertion order is the load order that getKeySetIterator and
	 * getFilteredCodeMaps preserve.
	 */
	private final LinkedHashMap<String, CodeMap> mapCodes = new LinkedHashMap<String, CodeMap>();

	/**
	 * @return the maps by name; changes go straight into this mapper
	 */
	public LinkedHashMap<String, CodeMap> getMapCodes()
	{
		return mapCodes;
	}

	/**
	 * Adds the map under its name; a map of the same name is replaced.
	 */
	public void addCodeMap(CodeMap cm)
	{
		// The name is read when the map is added, so renaming a map later leaves it filed under
		// the old name.
		mapCodes.put(cm.getName(), cm);
	}

	/**
	 * @return the map of that name, or null
	 */
	public CodeMap getCodeMap(String name)
	{
		return mapCodes.get(name);
	}

	/**
	 * @throws Exception when there is no map of that name
	 */
	public CodeMap getCodeMapNotNull(String name) throws Exception
	{
		CodeMap cm = mapCodes.get(name);
		if (cm == null)
			throw new Exception("CodeMapper: code map '" + name + "' not found");
		return cm;
	}

	/**
	 * @param regex regular expressions; a map is taken when its whole name matches one of them
	 * @return a new mapper holding the matching maps (the same objects) in load order
	 */
	public CodeMapper getFilteredCodeMaps(String[] regex)
	{
		// All patterns are compiled before the loop, so a bad expression throws
		// PatternSyntaxException before anything is collected.
		Pattern[] patterns = new Pattern[regex.length];
		for (int i = 0; i < regex.length; i++)
			patterns[i] = Pattern.compile(regex[i]);
		CodeMapper filtered = new CodeMapper();
		for (CodeMap cm : mapCodes.values())
		{
			for (Pattern p : patterns)
			{
				// matches() needs the whole name, so "DE_CFG" matches "DE_.*" but not "DE". Maps
				// without a name are skipped, and break keeps a map from being added twice when
				// several patterns hit it.
				if (cm.getName() != null && p.matcher(cm.getName()).matches())
				{
					filtered.addCodeMap(cm);
					break;
				}
			}
		}
		return filtered;
	}

	/**
	 * @return the map names in load order
	 */
	public Iterator<String> getKeySetIterator()
	{
		return mapCodes.keySet().iterator();
	}

	public int size()
	{
		return mapCodes.size();
	}

	/**
	 * @return the item of the domain id in <code>IDDomainCodes</code>, or null
	 */
	public CodeItem getIDDomain(String domainId)
	{
		return getItem(CM_IDDomainCodes, domainId);
	}

	/**
	 * @return the item of the domain id in <code>IDDomainInfo</code>, or null
	 */
	public CodeItem getIDDomainInfoItem(String domainId)
	{
		return getItem(CM_IDDomainInfo, domainId);
	}

	/**
	 * @return the id types listed in the value of the domain's <code>IDDomainInfo</code> item, or
	 *         null when the domain has no item
	 * @throws IllegalArgumentException for a name that is no {@link PidType}
	 */
	public ArrayList<PidType> getIdTypeOfDomain(String domainId)
	{
		CodeItem ci = getIDDomainInfoItem(domainId);
		if (ci == null)
			return null;
		ArrayList<PidType> list = new ArrayList<PidType>();
		// A present item with a null value yields an empty list, unlike a missing item, which
		// yields null.
		if (ci.getValue() != null)
		{
			// E.g. the value "XDS_ID, PRIM_ID," gives [XDS_ID, PRIM_ID]: parts are trimmed and
			// empty ones dropped. valueOf is case-sensitive, so "xds_id" throws.
			for (String s : ci.getValue().split(","))
			{
				if (s.trim().length() > 0)
					list.add(PidType.valueOf(s.trim()));
			}
		}
		return list;
	}

	/**
	 * @return the item of the facility in <code>FacilityIDDomain</code> (its display is the
	 *         domain id), or null
	 */
	public CodeItem getDomainIDForFacility(String facility)
	{
		return getItem(CM_FacilityIDDomain, facility);
	}

	private CodeItem getItem(String map, String key)
	{
		CodeMap cm = mapCodes.get(map);
		// A null key returns null without querying the map.
		if (cm == null || key == null)
			return null;
		return cm.get(key);
	}

	@Override
	public String toString()
	{
		// Lists only the map names, not their items.
		return "CodeMapper" + mapCodes.keySet();
	}
}
