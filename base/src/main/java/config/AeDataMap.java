/*
 * Keeps a static, process-wide registry keyed by AE title, plus an alias map, both guarded by a
 * lock on map. Lookups map an alias one level before looking up the title. LinkedHashMap keeps the
 * insertion order for getAll.
 */
package config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directory of the AE titles the archive knows (filled from the configuration by the archive's
 * configuration loader), with optional aliases: mapAet gives the AE title an alias stands for.
 */
public class AeDataMap {

	private static final Map<String, AEData> map = new LinkedHashMap<String, AEData>();
	private static final Map<String, String> aliases = new LinkedHashMap<String, String>();

	private AeDataMap() {
	}

	/**
	 * @return the data of the AE title (aliases are mapped first)
	 * @throws Exception if the AE title is unknown
	 */
	public static AEData getAeData(String aet) throws Exception {
		return getAeData(aet, true);
	}

	/**
	 * @param exceptionIfUnknown false: an unknown AE title gives an entry with only the title
	 *            (display name = title, no address)
	 */
	public static AEData getAeData(String aet, boolean exceptionIfUnknown) throws Exception {
		AEData d;
		synchronized (map) {
			// An alias is resolved only once: with putAlias("X","Y") and putAlias("Y","Z"),
			// getAeData("X") looks up "Y".
			d = map.get(mapAet(aet));
		}
		if (d == null) {
			if (exceptionIfUnknown)
				throw new Exception("AeDataMap: no AE data for AE title '" + aet + "'");
			// The fallback is new and not stored, so setters on it never reach the map; it keeps
			// the title as passed, not the mapped one.
			return new AEData(aet, null, 0);
		}
		return d;
	}

	/** The AE title an alias stands for, the title itself if it is no alias. */
	public static String mapAet(String aet) {
		synchronized (map) {
			// The aliases map shares the lock on map.
			String m = aliases.get(aet);
			return m != null ? m : aet;
		}
	}

	public static void put(AEData aeData) {
		synchronized (map) {
			// A second entry with the same title replaces the first.
			map.put(aeData.getAet(), aeData);
		}
	}

	public static void putAlias(String alias, String aet) {
		synchronized (map) {
			aliases.put(alias, aet);
		}
	}

	public static Map<String, AEData> getAll() {
		synchronized (map) {
			// A copy, so callers can iterate without the lock; the AEData objects in it are still
			// shared.
			return new LinkedHashMap<String, AEData>(map);
		}
	}

	public static void clear() {
		synchronized (map) {
			map.clear();
			aliases.clear();
		}
	}
}
