/*
 * Defines typed keys for STL values and keeps a process-wide registry from key text to tag, filled
 * by every constructor call, so a tag can be found again from the key it prints as.
 */
package com.lanbelor.translog.log.obj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named key of an STL value. Every tag made is registered under its key
 * ({@link #getMapkeys()}).
 *
 * @param <T> type of the values of the tag
 */
public class STLTag<T> {

	/**
	 * A concurrent map, because tags can be made on any thread; a second tag with an existing key
	 * replaces the first one in the registry.
	 */
	private static final Map<String, STLTag<?>> mapkeys = new ConcurrentHashMap<String, STLTag<?>>();

	/**
	 * These constants register themselves during class initialization, which works only because
	 * mapkeys is declared, and so initialized, before them.
	 */
	public static final STLTag<String> TAG_ID = new STLTag<String>(STLTagType.HEADER, "ID", "STL ID");
	public static final STLTag<String> TAG_ACTION = new STLTag<String>(STLTagType.HEADER, "ACT", "Action");
	public static final STLTag<String> TAG_ACTOR_INSTANCE = new STLTag<String>(STLTagType.HEADER, "AIN", "Actor instance");
	public static final STLTag<String> TAG_ERROR_CODE = new STLTag<String>(STLTagType.ERROR, "ERC", "Error code");

	private final STLTagType type;
	private final String key;
	private final String name;

	public STLTag(STLTagType type, String key, String name) {
		this.type = type;
		this.key = key;
		this.name = name;
		mapkeys.put(key, this);
	}

	/**
	 * @return the registered tags by key
	 */
	public static Map<String, STLTag<?>> getMapkeys() {
		// The live map is returned, so tags made later show up in it.
		return mapkeys;
	}

	public STLTagType getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/**
	 * Printing as the key lets the string form be used directly for a lookup in mapkeys.
	 */
	public String toString() {
		return key;
	}
}
