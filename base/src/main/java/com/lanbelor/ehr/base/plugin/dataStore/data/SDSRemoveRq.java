/*
 * Names the area and the id of one object to remove; callers either pass both to the constructor
 * or use the no-argument constructor and the setters, and toString adds both to the base request
 * text.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Removes the object stored under an id in an area.
 */
public class SDSRemoveRq extends EhrRequestBase
{
	private static final long serialVersionUID = 6520983347018374401L;

	private SDSArea dataStoreArea;
	private String storeID;

	/**
	 * Leaves area and id null until the setters are called.
	 */
	public SDSRemoveRq()
	{
	}

	public SDSRemoveRq(SDSArea dataStoreArea, String storeID)
	{
		this.dataStoreArea = dataStoreArea;
		this.storeID = storeID;
	}

	public SDSArea getDataStoreArea() { return dataStoreArea; }
	public void setDataStoreArea(SDSArea a) { this.dataStoreArea = a; }
	public String getStoreID() { return storeID; }
	public void setStoreID(String id) { this.storeID = id; }

	@Override
	public String toString()
	{
		return toStringBaseRequest(getClass()).append("area= " + dataStoreArea + "\nstoreID= " + storeID + "\n").toString();
	}
}
