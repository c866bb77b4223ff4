/*
 * Stand-in for Sun's XACML implementation 1.2 (com.sun.xacml.attr.StringAttribute), which no package
 * registry serves. See AttributeValue.
 */
package com.sun.xacml.attr;

import java.net.URI;

/** An XACML http://www.w3.org/2001/XMLSchema#string value. */
public class StringAttribute extends AttributeValue
{
	public static final String identifier = "http://www.w3.org/2001/XMLSchema#string";

	private final String value;

	public StringAttribute(String value)
	{
		super(URI.create(identifier));
		this.value = (value == null) ? "" : value;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String encode()
	{
		return value;
	}
}
