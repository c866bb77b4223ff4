/*
 * Carries the area and the optional regular expression of a list request; the base request
 * supplies the common part, and toString adds both fields to the base request's text for logging.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Lists the ids of an area that match a regular expression (null: all).
 */
public class SDSListRq extends EhrRequestBase
{
	private static final long serialVersionUID = -5165101768866651722L;

	private SDSArea dataStoreArea;
	private String regExFilter;

	public SDSListRq(SDSArea dataStoreArea, String regExFilter)
	{
		this.dataStoreArea = dataStoreArea;
		this.regExFilter = regExFilter;
	}

	public SDSArea getDataStoreArea() { return dataStoreArea; }
	public void setDataStoreArea(SDSArea a) { this.dataStoreArea = a; }
	public String getRegExFilter() { return regExFilter; }
	public void setRegExFilter(String f) { this.regExFilter = f; }

	@Override
	public String toString()
	{
		// Appends to the builder the base request returns, so the area prints through
		// SDSArea.toString, for example "session area x".
		return toStringBaseRequest(getClass()).append("area= " + dataStoreArea + "\nfilter= " + regExFilter + "\n").toString();
	}
}
