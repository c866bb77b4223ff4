/*
 * Extends the XACML attribute with the key of its source in the message, which InterceptorResource
 * writes as XdsId and reads back.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;

/**
 * An XACML resource attribute that also remembers the XDS tag (or other source key) its value was
 * read from, e.g. xdsId "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a" (classCode) with the
 * XACML attribute id configured for it.
 */
public class XACMLAttribute extends Attribute
{
	private final String xdsId;

	public XACMLAttribute(String xdsId, URI id, String issuer, DateTimeAttribute issueInstant, AttributeValue value)
	{
		super(id, issuer, issueInstant, value);
		// xdsId may be null for attributes not read from an XDS tag; such attributes are written
		// without XdsId.
		this.xdsId = xdsId;
	}

	public String getXdsId()
	{
		return xdsId;
	}

	@Override
	public String toString()
	{
		return "XACMLAttribute[" + xdsId + "] " + encode();
	}
}
