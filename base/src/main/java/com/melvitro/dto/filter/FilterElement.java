/*
 * Holds one table's share of a query filter: its handle, whether its rows are fetched, the element
 * it joins to, its sort entries and its distinct field. Condition groups are built here but handed
 * to the owning Filter through addGroup. The Filter can read the join element and sort list
 * through the package-private getters.
 */
package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.ArrayList;

/**
 * One DTO type (table) of a filter: fetched or only joined, with its conditions, order and
 * distinct field. It is joined to the element given at creation or to the first other element its
 * type has a foreign key relation with.
 */
public class FilterElement
{
	private Filter filter;
	private DTOBaseHandle handle;
	private boolean fetchResult;
	private FilterElement joinElement;
	/**
	 * Each entry is {field, 1} for ascending or {field, 0} for descending, kept in call order.
	 */
	private ArrayList<int[]> orderBy = new ArrayList<int[]>();
	/**
	 * -1 means no distinct field has been set.
	 */
	private int distinctField = -1;

	FilterElement(Filter filter, DTOBaseHandle handle, boolean fetchResult, FilterElement joinElement)
	{
		this.filter = filter;
		this.handle = handle;
		this.fetchResult = fetchResult;
		this.joinElement = joinElement;
	}

	public FilterGroup createANDFilterGroup(FilterValue value)
	{
		// The group goes to the owning filter as soon as it is made; the element itself keeps no
		// list of its groups.
		FilterGroup g = new FilterGroup(this, false, value);
		filter.addGroup(g);
		return g;
	}

	public FilterGroup createORFilterGroup(FilterValue value)
	{
		FilterGroup g = new FilterGroup(this, true, value);
		filter.addGroup(g);
		return g;
	}

	public void createOrderBy(int field, boolean ascending)
	{
		// The column is looked up before the entry is added, so whatever that lookup does with an
		// unknown field happens before the list changes.
		handle.getDtoTableDef().getColumn(field);
		orderBy.add(new int[] { field, ascending ? 1 : 0 });
	}

	/** only the distinct values of this field are fetched */
	public void setDistinctField(int field)
	{
		handle.getDtoTableDef().getColumn(field);
		distinctField = field;
	}

	public int getDistinctField()
	{
		return distinctField;
	}

	public DTOBaseHandle getDTOBaseUtil()
	{
		return handle;
	}

	public boolean isFetchResult()
	{
		return fetchResult;
	}

	FilterElement getJoinElement()
	{
		return joinElement;
	}

	ArrayList<int[]> getOrderBy()
	{
		return orderBy;
	}

	public String toString()
	{
		return handle.getName() + (fetchResult ? "" : "(relation only)");
	}
}
