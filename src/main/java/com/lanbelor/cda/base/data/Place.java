/*
 * Pairs a location name with an Address. Both fields start null and are set by the two-argument
 * constructor or the setters.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A place (location of a healthcare facility): its name and address.
 */
public class Place implements Serializable
{
	private static final long serialVersionUID = 3010363124695911L;

	protected String strLocationName;
	protected Address objAddr;

	public Place()
	{
	}

	/**
	 * Stores the Address reference as given, so later edits to that object are seen through
	 * getAddr.
	 */
	public Place(String strLocationName, Address objAddr)
	{
		this.strLocationName = strLocationName;
		this.objAddr = objAddr;
	}

	public String getLocationName()
	{
		return this.strLocationName;
	}

	public void setLocationName(String strLocationName)
	{
		this.strLocationName = strLocationName;
	}

	public Address getAddr()
	{
		return this.objAddr;
	}

	public void setAddr(Address objAddr)
	{
		this.objAddr = objAddr;
	}

	@Override
	public String toString()
	{
		return "Place [LocationName=" + strLocationName + ", Addr=" + objAddr + "]";
	}
}
