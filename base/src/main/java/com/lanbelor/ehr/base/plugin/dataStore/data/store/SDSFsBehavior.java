/*
 * Keeps a copy of the codes given and answers queries on them by linear search. Codes can be
 * combined; for example, {MEMORY, FILESYSTEM} is both memory and file system.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Where and how long a stored object lives, as a set of codes:
 * {@link #MEMORY} (in memory for the life of the area), {@link #SESSION} (in memory, ends with the
 * session that stored it), {@link #FILESYSTEM} (written to the data store folder, survives a
 * restart; the object must be Serializable).
 */
public class SDSFsBehavior implements Serializable
{
	private static final long serialVersionUID = -1419587402567390025L;

	public static final int MEMORY = 1;
	public static final int SESSION = 2;
	public static final int FILESYSTEM = 4;

	private final int[] codes;

	public SDSFsBehavior(int[] codes)
	{
		// Null becomes an empty array, so the other methods never see null; cloning keeps later
		// changes to the caller's array from reaching this object.
		this.codes = codes == null ? new int[0] : codes.clone();
	}

	public boolean has(int code)
	{
		for (int c : codes)
			if (c == code)
				return true;
		return false;
	}

	public boolean isFileSystem()
	{
		return has(FILESYSTEM);
	}

	/**
	 * @return true if the object is (also) kept in memory: no code given, or MEMORY or SESSION
	 */
	public boolean isMemory()
	{
		// Examples: new SDSFsBehavior(null) is memory and not file system, while a set holding
		// only FILESYSTEM is not memory.
		return codes.length == 0 || has(MEMORY) || has(SESSION);
	}

	public int[] getCodes()
	{
		// Returns a copy, so callers cannot change the stored codes.
		return codes.clone();
	}

	@Override
	public String toString()
	{
		return "SDSFsBehavior" + Arrays.toString(codes);
	}
}
