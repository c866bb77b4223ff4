/*
 * Stand-in for Sun's XACML implementation 1.2 (com.sun.xacml.ctx.Attribute), which no package registry
 * serves. Holds the members the platform calls; policy evaluation is done by Balana (org.wso2.balana)
 * in com.lanbelor.xacml.pep.
 */
package com.sun.xacml.ctx;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.DateTimeAttribute;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;

/**
 * One attribute of an XACML 2.0 request context: id, optional issuer and issue instant, and a value
 * whose data type is the attribute's type.
 */
public class Attribute
{
	private final URI id;
	private final String issuer;
	private final DateTimeAttribute issueInstant;
	private final AttributeValue value;

	public Attribute(URI id, String issuer, DateTimeAttribute issueInstant, AttributeValue value)
	{
		this.id = id;
		this.issuer = issuer;
		this.issueInstant = issueInstant;
		this.value = value;
	}

	public URI getId()
	{
		return id;
	}

	/** the data type, taken from the value */
	public URI getType()
	{
		return value.getType();
	}

	public String getIssuer()
	{
		return issuer;
	}

	public DateTimeAttribute getIssueInstant()
	{
		return issueInstant;
	}

	public AttributeValue getValue()
	{
		return value;
	}

	/** the XACML 2.0 context Attribute element as text */
	public String encode()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Attribute AttributeId=\"").append(id).append("\" DataType=\"").append(getType()).append("\"");
		if (issuer != null)
			sb.append(" Issuer=\"").append(issuer.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"");
		if (issueInstant != null)
			sb.append(" IssueInstant=\"").append(issueInstant.encode()).append("\"");
		sb.append(">").append(value.encodeWithTags(false)).append("</Attribute>");
		return sb.toString();
	}

	public void encode(OutputStream out)
	{
		PrintStream ps = new PrintStream(out);
		ps.print(encode());
		ps.flush();
	}

	@Override
	public String toString()
	{
		return encode();
	}
}
