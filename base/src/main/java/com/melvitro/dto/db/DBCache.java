/*
 * Keeps one process-wide map from string keys to {time stored, value} pairs, shared by all callers
 * through getInstance and guarded by synchronizing every public method. Lookups go in two steps: a
 * query key built from SQL and parameters maps to a result key, and the result key maps to the
 * stored result. Entries older than MAX_AGE_MILLIS are dropped lazily, either on lookup or during
 * the purge that runs before each insert.
 */
package com.melvitro.dto.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * In-memory cache of query results: a query (SQL and parameters) is mapped to a key, results are
 * stored under keys. Entries are dropped after MAX_AGE_MILLIS, so a cached result is never older
 * than that.
 */
public class DBCache
{
	public static final long MAX_AGE_MILLIS = 60000;

	private static final DBCache instance = new DBCache();

	private HashMap<String, Object[]> map = new HashMap<String, Object[]>();

	public static DBCache getInstance()
	{
		return instance;
	}

	private static String queryKey(String sql, Vector values)
	{
		// Relies on Vector.toString, so queries with the same SQL and equally printing values
		// share a key; e.g. sql "S" with values [1, a] gives "S#[1, a]".
		return sql + "#" + values;
	}

	/** the key registered for the query, null if none */
	public synchronized Object getResult(String sql, Vector values)
	{
		return getResult(queryKey(sql, values));
	}

	/** the object stored under the key, null if none (or expired) */
	public synchronized Object getResult(String key)
	{
		Object[] e = map.get(key);
		if (e == null)
			return null;
		// An expired entry is removed here on access rather than only during the next insert.
		if (System.currentTimeMillis() - ((Long) e[0]).longValue() > MAX_AGE_MILLIS)
		{
			map.remove(key);
			return null;
		}
		return e[1];
	}

	/** registers a key for the query */
	public synchronized void AddElement(String sql, Vector values, String key)
	{
		AddElement(queryKey(sql, values), key);
	}

	public synchronized void AddElement(String key, Object value)
	{
		// Every insert first scans the whole map and removes expired entries, so the cost of an
		// insert grows with the map size.
		removeExpired();
		map.put(key, new Object[] { Long.valueOf(System.currentTimeMillis()), value });
	}

	private void removeExpired()
	{
		long now = System.currentTimeMillis();
		for (Iterator<Object[]> it = map.values().iterator(); it.hasNext();)
		{
			if (now - ((Long) it.next()[0]).longValue() > MAX_AGE_MILLIS)
				it.remove();
		}
	}
}
