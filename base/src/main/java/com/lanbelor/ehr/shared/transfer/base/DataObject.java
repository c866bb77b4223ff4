/*
 * Serializable holder of one byte array, kept by transfer objects in their named data maps.
 */
package com.lanbelor.ehr.shared.transfer.base;

import java.io.Serializable;

/**
 * Binary data that travels with a transfer object (e.g. a SAML assertion as XML bytes).
 */
public class DataObject implements Serializable
{
	private static final long serialVersionUID = -1184632719281911617L;

	private byte[] data;

	public DataObject()
	{
	}

	public DataObject(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// Reports only the length, 0 for null data, so logging a transfer object never prints the
		// bytes themselves.
		return "DataObject[" + (data == null ? 0 : data.length) + " bytes]";
	}
}
