/*
 * Stand-in for Sun's XACML implementation 1.2 (com.sun.xacml.attr.IntegerAttribute), which no package
 * registry serves. See AttributeValue.
 */
package com.sun.xacml.attr;

import java.net.URI;

/** An XACML http://www.w3.org/2001/XMLSchema#integer value. */
public class IntegerAttribute extends AttributeValue
{
	public static final String identifier = "http://www.w3.org/2001/XMLSchema#integer";

	private final long value;

	public IntegerAttribute(long value)
	{
		super(URI.create(identifier));
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

	@Override
	public String encode()
	{
		return Long.toString(value);
	}
}
