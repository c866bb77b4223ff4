/*
 * Hands back the object read as a plain Object, so the caller has to cast it.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * The object read.
 */
public class SDSReadRsp extends EhrResponseBase
{
	private static final long serialVersionUID = -3095617418005113427L;

	/**
	 * Transient: the object is not part of the serialized form, so after deserialization this
	 * field is null.
	 */
	private final transient Object storeObj;

	public SDSReadRsp(Object storeObj)
	{
		this.storeObj = storeObj;
	}

	public Object getStoreObj()
	{
		return storeObj;
	}
}
