/*
 * Serializable base of the web service transfer objects, holding a map from names to DataObject
 * binaries that travels with each object.
 */
package com.lanbelor.ehr.shared.transfer.base;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of the objects exchanged with the EHR web service (SpiritEhrWS): besides its content each
 * carries named binary data (e.g. "AuthnAssertion", "AuthzAssertion").
 */
public abstract class TransferObjBase implements Serializable
{
	private static final long serialVersionUID = 3922950917412958230L;

	/**
	 * Starts as an empty map. setDataMap stores whatever it is given, null included, and
	 * getDataMap returns the live map, so callers add entries to it directly.
	 */
	private HashMap<String, DataObject> dataMap = new HashMap<String, DataObject>();

	public HashMap<String, DataObject> getDataMap()
	{
		return dataMap;
	}

	public void setDataMap(HashMap<String, DataObject> dataMap)
	{
		this.dataMap = dataMap;
	}
}
