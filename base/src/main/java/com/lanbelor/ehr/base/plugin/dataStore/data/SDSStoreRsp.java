/*
 * Returns the id under which a store placed the object, fixed at construction.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * The id the object was stored under.
 */
public class SDSStoreRsp extends EhrResponseBase
{
	private static final long serialVersionUID = -4309823475510920764L;

	private final String storeID;

	public SDSStoreRsp(String storeID)
	{
		this.storeID = storeID;
	}

	public String getStoreID()
	{
		return storeID;
	}
}
