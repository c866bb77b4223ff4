/*
 * Holds the values and schema type name of a SAML attribute; the one-value constructor passes a
 * single-element list with the string type to the list constructor.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The value(s) of a SAML attribute, with their XML schema type (xs:string, xs:anyURI,
 * xs:dateTime ...).
 */
public class GenericAttributeValue
{
	public static final String XS_STRING = "string";
	public static final String XS_ANY_URI = "anyURI";
	public static final String XS_DATE_TIME = "dateTime";

	private final List<String> values;
	private final String xsType;

	public GenericAttributeValue(String value)
	{
		this(Collections.singletonList(value), XS_STRING);
	}

	public GenericAttributeValue(List<String> values, String xsType)
	{
		// Copying keeps later changes to the caller's list out of this value; a null list throws
		// here.
		this.values = new ArrayList<String>(values);
		this.xsType = xsType;
	}

	public List<String> getValues()
	{
		return values;
	}

	public String getXsType()
	{
		return xsType;
	}

	@Override
	public String toString()
	{
		return values + " (xs:" + xsType + ")";
	}
}
