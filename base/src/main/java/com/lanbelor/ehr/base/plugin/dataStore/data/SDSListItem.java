/*
 * Wraps one id found by a listing in a serializable entry; toString yields the bare id, so a
 * printed list of items reads as a list of ids.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import java.io.Serializable;

/**
 * One stored object of a listing: its id.
 */
public class SDSListItem implements Serializable
{
	private static final long serialVersionUID = 1781726451019235651L;

	private final String id;

	public SDSListItem(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
