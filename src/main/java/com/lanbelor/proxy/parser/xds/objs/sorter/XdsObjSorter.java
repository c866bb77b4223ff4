/*
 * Orders XDS objects, or child wrappers around them, by the value one tag yields for each. compare
 * unwraps both arguments and reads each value through the overridable getValue hook. It fills in a
 * missing side, compares only matching String, Date, Integer, Float or Double pairs, and reverses
 * the result when descending.
 */
package com.lanbelor.proxy.parser.xds.objs.sorter;

import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;

import java.util.Comparator;
import java.util.Date;

public class XdsObjSorter implements Comparator
{
	protected XdsTagBase tag = null;
	/**
	 * Defaults to true, so the one-argument constructor sorts largest first: an earlier Date d1
	 * against a later d2 gives -1, negated to 1, which places d1 after d2.
	 */
	private boolean descending = true;

	/**
	 *
	 * @param tag XdsTagBase
	 */
	public XdsObjSorter(XdsTagBase tag)
	{
		this.tag = tag;
	}

	public XdsObjSorter(XdsTagBase tag, boolean descending)
	{
		this.tag = tag;
		this.descending = descending;
	}

	/**
	 *
	 * @param v1 Object
	 * @param v2 Object
	 * @return int
	 */
	@Override
	public int compare(Object v1, Object v2)
	{
		XdsObjBase obj1 = null;
		if (v1 instanceof XdsChild)
			obj1 = ((XdsChild)v1).getXObj();
		else
			obj1 = (XdsObjBase)v1;

		XdsObjBase obj2 = null;
		if (v2 instanceof XdsChild)
			obj2 = ((XdsChild)v2).getXObj();
		else
			obj2 = (XdsObjBase)v2;

		Object o1 = null;
		Object o2 = null;
		// A failure in either read is printed and swallowed; whatever was not yet read stays null
		// and is handled as a missing value below.
		try
			{
				o1 = getValue(obj1);
				o2 = getValue(obj2);
			}
		catch(Exception e)
			{
				e.printStackTrace();
			}
		// Two missing values are equal. One missing value becomes the earliest Date against a Date,
		// otherwise "0", which only orders against a String.
		if (o1 == null && o2 == null)
			return 0;

		if (o1 == null)
			o1 = (o2 instanceof Date) ? new Date(Long.MIN_VALUE) : "0";
		if (o2 == null)
			o2 = (o1 instanceof Date) ? new Date(Long.MIN_VALUE) : "0";

		int i=0;
 		if (o1 instanceof String && o2 instanceof String)
			 i = ((String)o1).compareTo((String)o2);
		else if (o1 instanceof Date && o2 instanceof Date)
			i = ((Date)o1).compareTo((Date)o2);
		else if (o1 instanceof Integer && o2 instanceof Integer)
			i = ((Integer)o1).compareTo((Integer)o2);
		else if (o1 instanceof Float && o2 instanceof Float)
			i = ((Float)o1).compareTo((Float)o2);
		else if (o1 instanceof Double && o2 instanceof Double)
			i = ((Double)o1).compareTo((Double)o2);
		else return 0;

		if (descending)
			return i * (-1);
		return i;
	}

	/**
	 *
	 * @param obj XdsObjBase
	 * @return Object
	 */
	protected Object getValue(XdsObjBase obj) throws Exception
	{
		// If getXValue returns null, the call to value() throws, and compare catches it and treats
		// this side as missing.
		return tag.getXValue(obj).value();
	}
}
