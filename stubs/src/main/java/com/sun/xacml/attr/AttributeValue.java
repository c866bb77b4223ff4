/*
 * Stand-in for Sun's XACML implementation 1.2 (com.sun.xacml.attr.AttributeValue, sunxacml.sourceforge.net),
 * which no package registry serves. Holds the members the platform calls; policy evaluation is done by
 * Balana (org.wso2.balana) in com.lanbelor.xacml.pep.
 */
package com.sun.xacml.attr;

import java.net.URI;

/**
 * A typed XACML attribute value.
 */
public abstract class AttributeValue
{
	private final URI type;

	protected AttributeValue(URI type)
	{
		this.type = type;
	}

	/** the data type URI, e.g. http://www.w3.org/2001/XMLSchema#string */
	public URI getType()
	{
		return type;
	}

	/** the value as it stands in an XACML AttributeValue element */
	public abstract String encode();

	/** an XACML AttributeValue element with this value (text escaped for XML) */
	public String encodeWithTags(boolean includeType)
	{
		String v = escape(encode());
		if (includeType)
			return "<AttributeValue DataType=\"" + type + "\">" + v + "</AttributeValue>";
		return "<AttributeValue>" + v + "</AttributeValue>";
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof AttributeValue) && ((AttributeValue) o).type.equals(type)
				&& ((AttributeValue) o).encode().equals(encode());
	}

	@Override
	public int hashCode()
	{
		return encode().hashCode();
	}

	@Override
	public String toString()
	{
		return encode();
	}
}
