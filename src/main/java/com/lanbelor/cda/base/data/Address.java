/*
 * Holds the parts of a postal address as plain mutable fields with no validation, and any part may
 * be null. Callers fill it through the constructor or the setters and read it back through the
 * getters. toString lists all six fields.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A postal address (HL7 AD).
 */
public class Address implements Serializable
{
	private static final long serialVersionUID = 97637599313668456L;

	protected String strStreetAddressLine;
	protected String strCity;
	protected String strPostalCode;
	protected String strState;
	protected String strCountry;
	/**
	 * Use is not taken by the constructor; only setUse sets it.
	 */
	protected String strUse;

	public Address()
	{
	}

	/**
	 * Sets the five location parts; use stays null.
	 */
	public Address(String strStreetAddressLine, String strCity, String strPostalCode, String strState, String strCountry)
	{
		this.strStreetAddressLine = strStreetAddressLine;
		this.strCity = strCity;
		this.strPostalCode = strPostalCode;
		this.strState = strState;
		this.strCountry = strCountry;
	}

	public String getStreetAddressLine()
	{
		return this.strStreetAddressLine;
	}

	public void setStreetAddressLine(String strStreetAddressLine)
	{
		this.strStreetAddressLine = strStreetAddressLine;
	}

	public String getCity()
	{
		return this.strCity;
	}

	public void setCity(String strCity)
	{
		this.strCity = strCity;
	}

	public String getPostalCode()
	{
		return this.strPostalCode;
	}

	public void setPostalCode(String strPostalCode)
	{
		this.strPostalCode = strPostalCode;
	}

	public String getState()
	{
		return this.strState;
	}

	public void setState(String strState)
	{
		this.strState = strState;
	}

	public String getCountry()
	{
		return this.strCountry;
	}

	public void setCountry(String strCountry)
	{
		this.strCountry = strCountry;
	}

	public String getUse()
	{
		return this.strUse;
	}

	public void setUse(String strUse)
	{
		this.strUse = strUse;
	}

	@Override
	public String toString()
	{
		// Null parts print as null, so the output names every field whether it is set or not.
		return "Address [StreetAddressLine=" + strStreetAddressLine + ", City=" + strCity + ", PostalCode=" + strPostalCode + ", State=" + strState + ", Country=" + strCountry + ", Use=" + strUse + "]";
	}
}
