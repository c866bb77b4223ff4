/*
 * Stand-in for Sun's XACML implementation 1.2 (com.sun.xacml.attr.DateTimeAttribute), which no package
 * registry serves. See AttributeValue.
 */
package com.sun.xacml.attr;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/** An XACML http://www.w3.org/2001/XMLSchema#dateTime value. */
public class DateTimeAttribute extends AttributeValue
{
	public static final String identifier = "http://www.w3.org/2001/XMLSchema#dateTime";

	private final Date value;

	/** the current time */
	public DateTimeAttribute()
	{
		this(new Date());
	}

	public DateTimeAttribute(Date value)
	{
		super(URI.create(identifier));
		this.value = value;
	}

	public Date getValue()
	{
		return value;
	}

	/** xs:dateTime with milliseconds and zone offset, e.g. 2011-03-01T10:15:00.000+01:00 */
	@Override
	public String encode()
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(value);
	}
}
