/*
 * Wraps an int code. isShareData and toString compare it only with groupBeaviorShareData, so every
 * other value counts as local only.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;

/**
 * Whether a stored object is meant for the other members of a server group too. It is recorded with
 * the request; this data store serves one server, so where an object is kept follows its
 * {@link SDSFsBehavior} alone.
 */
public class GroupDistributionBehavior implements Serializable
{
	private static final long serialVersionUID = 2410845466129208123L;

	public static final int groupBeaviorLocalOnly = 0;
	public static final int groupBeaviorShareData = 1;

	private final int behavior;

	public GroupDistributionBehavior(int behavior)
	{
		this.behavior = behavior;
	}

	public int getBehavior()
	{
		return behavior;
	}

	public boolean isShareData()
	{
		return behavior == groupBeaviorShareData;
	}

	@Override
	public String toString()
	{
		// Any code other than groupBeaviorShareData prints as localOnly; for example, 7 gives
		// GroupDistributionBehavior[localOnly].
		return "GroupDistributionBehavior[" + (isShareData() ? "shareData" : "localOnly") + "]";
	}
}
