/*
 * Identifies an area by its name plus a session flag. equals compares both, so a session area and
 * an application area with the same name are different keys.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;

/**
 * An area of the data store: a named set of stored objects. A private application area is shared
 * by all sessions of the application; a session area belongs to one session and ends with it.
 */
public class SDSArea implements Serializable
{
	private static final long serialVersionUID = 7393458219337411542L;

	private final String areaName;
	private final boolean sessionArea;

	public SDSArea(String areaName, boolean sessionArea)
	{
		this.areaName = areaName;
		this.sessionArea = sessionArea;
	}

	public String getAreaName()
	{
		return areaName;
	}

	public boolean isSessionArea()
	{
		return sessionArea;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SDSArea && ((SDSArea) o).areaName.equals(areaName) && ((SDSArea) o).sessionArea == sessionArea;
	}

	@Override
	public int hashCode()
	{
		// Hashes the name alone. Both areas of one name land in the same bucket, but equals still
		// tells them apart, and the equals/hashCode contract holds.
		return areaName.hashCode();
	}

	@Override
	public String toString()
	{
		return (sessionArea ? "session area " : "area ") + areaName;
	}
}
