/*
 * A name-keyed cache for one transaction, through which handlers pass objects to one another.
 * setCachedObject replaces any earlier object stored under the same name.
 */
package com.lanbelor.susi.core.service.transaction;

import java.util.HashMap;

/**
 * The data of one SUSI transaction: the objects its handlers cache by name (e.g. "SusiService",
 * "SusiTransaction", "SusiTransactionInstance").
 */
public class SusiTransactionData
{
	/**
	 * A plain HashMap, so null names and values are accepted; it has no synchronization of its
	 * own.
	 */
	private final HashMap<String, Object> cache = new HashMap<String, Object>();

	public Object getCachedObject(String name)
	{
		return cache.get(name);
	}

	public void setCachedObject(String name, Object obj)
	{
		cache.put(name, obj);
	}
}
