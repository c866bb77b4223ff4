/*
 * Holds a reference to a fulfilled order: three act codes, preset to FLFS, ACT and RQO, plus the
 * order identifiers. Every field is a plain holder read and replaced through getters and setters,
 * with no checks.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An order the document fulfils.
 */
public class InFulfillmentOf implements Serializable
{
	private static final long serialVersionUID = 1569624849784607L;

	/**
	 * The three codes start with fixed defaults, so a caller normally sets only the order ids. A
	 * setter replaces a default outright, null included.
	 */
	protected String strTypeCode = "FLFS";
	protected String strClassCode = "ACT";
	protected String strMoodCode = "RQO";
	protected ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();

	public InFulfillmentOf()
	{
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show here. A null
	 * argument leaves getOrderIdList returning null.
	 */
	public InFulfillmentOf(ArrayList<Identifier> objOrderIdList)
	{
		this.objOrderIdList = objOrderIdList;
	}

	public String getTypeCode()
	{
		return this.strTypeCode;
	}

	public void setTypeCode(String strTypeCode)
	{
		this.strTypeCode = strTypeCode;
	}

	public String getClassCode()
	{
		return this.strClassCode;
	}

	public void setClassCode(String strClassCode)
	{
		this.strClassCode = strClassCode;
	}

	public String getMoodCode()
	{
		return this.strMoodCode;
	}

	public void setMoodCode(String strMoodCode)
	{
		this.strMoodCode = strMoodCode;
	}

	public ArrayList<Identifier> getOrderIdList()
	{
		return this.objOrderIdList;
	}

	public void setOrderIdList(ArrayList<Identifier> objOrderIdList)
	{
		this.objOrderIdList = objOrderIdList;
	}

	@Override
	public String toString()
	{
		return "InFulfillmentOf [TypeCode=" + strTypeCode + ", ClassCode=" + strClassCode + ", MoodCode=" + strMoodCode + ", OrderIdList=" + objOrderIdList + "]";
	}
}
