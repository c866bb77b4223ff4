/*
 * Keeps the file locations of one instance in the order they were added, each paired with the MD5
 * of its file there.
 */
package com.melvitro.dto.base;

import java.util.ArrayList;

/**
 * The file locations an instance is stored in (SeriesDto.getFLInstanceMap).
 */
public class FLInstanceList
{
	private ArrayList<FLInstanceListItem> locations = new ArrayList<FLInstanceListItem>();

	public void addLocation(FLInstanceListItem item)
	{
		locations.add(item);
	}

	/** the location at the index, null if there is none */
	public FLInstanceListItem getLocation(int idx)
	{
		// An index past the end gives null instead of throwing; a negative one still throws.
		return idx < locations.size() ? locations.get(idx) : null;
	}

	public int size()
	{
		return locations.size();
	}

	public String toString()
	{
		return locations.toString();
	}
}
