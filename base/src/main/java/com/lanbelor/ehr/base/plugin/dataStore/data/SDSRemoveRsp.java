/*
 * Reports the outcome of a remove as a single flag that is fixed at construction and cannot change
 * afterwards.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * Whether an object was removed (false: there was none under the id).
 */
public class SDSRemoveRsp extends EhrResponseBase
{
	private static final long serialVersionUID = 1326580342125396262L;

	private final boolean removed;

	public SDSRemoveRsp(boolean removed)
	{
		this.removed = removed;
	}

	public boolean isRemoved()
	{
		return removed;
	}
}
