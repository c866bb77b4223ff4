/*
 * Holds the ids a listing found in a mutable list that callers fill through getItmes; toString
 * appends the list to the base response text.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

/**
 * The ids found, sorted.
 */
public class SDSListRsp extends EhrResponseBase
{
	private static final long serialVersionUID = -8861640770520001637L;

	/**
	 * Final and created up front, so getItmes never returns null and an empty listing prints as
	 * [].
	 */
	private final ArrayList<SDSListItem> items = new ArrayList<SDSListItem>();

	public ArrayList<SDSListItem> getItmes()
	{
		return items;
	}

	@Override
	public String toString()
	{
		return toStringBaseResponse(getClass()).append("items= " + items + "\n").toString();
	}
}
