/*
 * Collects the conditions of one group as two parallel lists: the values, and at the same position
 * whether each value joins the one before it by OR. The group's own or flag is fixed by which
 * FilterElement create method built it.
 */
package com.melvitro.dto.filter;

import java.util.ArrayList;

/**
 * Conditions on one filter element, joined left to right by AND or OR. The group itself is joined
 * to the conditions before it by AND (createANDFilterGroup) or OR (createORFilterGroup).
 */
public class FilterGroup
{
	private FilterElement element;
	private boolean or;
	private ArrayList<FilterValue> values = new ArrayList<FilterValue>();
	/**
	 * ors.get(i) is TRUE when values.get(i) joins the previous value by OR; both lists always grow
	 * together, so their sizes match.
	 */
	private ArrayList<Boolean> ors = new ArrayList<Boolean>();

	FilterGroup(FilterElement element, boolean or, FilterValue first)
	{
		this.element = element;
		this.or = or;
		values.add(first);
		// The first value has no predecessor, so its flag is always FALSE. Example: first a, then
		// setORValue(b) and setANDValue(c) give ors [false, true, false].
		ors.add(Boolean.FALSE);
	}

	public void setANDValue(FilterValue value)
	{
		values.add(value);
		ors.add(Boolean.FALSE);
	}

	public void setORValue(FilterValue value)
	{
		values.add(value);
		ors.add(Boolean.TRUE);
	}

	public FilterElement getElement()
	{
		return element;
	}

	public boolean isOR()
	{
		return or;
	}

	ArrayList<FilterValue> getValues()
	{
		return values;
	}

	ArrayList<Boolean> getOrs()
	{
		return ors;
	}

	public String toString()
	{
		return (or ? "OR" : "AND") + values;
	}
}
