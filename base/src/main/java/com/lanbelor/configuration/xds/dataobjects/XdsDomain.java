/*
 * Names an XDS affinity domain and holds the two parts of its assigning authority, which are set
 * after construction.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * An XDS affinity domain: the assigning authority of its patient ids (HL7 v2 HD universal id and
 * its type, e.g. "1.2.3" and "ISO").
 */
public class XdsDomain
{
	private final String name;
	private String xdsDomainUniversalID;
	private String xdsDomainUniversalIDType;

	public XdsDomain(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getXdsDomainUniversalID()
	{
		return xdsDomainUniversalID;
	}

	public void setXdsDomainUniversalID(String xdsDomainUniversalID)
	{
		this.xdsDomainUniversalID = xdsDomainUniversalID;
	}

	public String getXdsDomainUniversalIDType()
	{
		return xdsDomainUniversalIDType;
	}

	public void setXdsDomainUniversalIDType(String xdsDomainUniversalIDType)
	{
		this.xdsDomainUniversalIDType = xdsDomainUniversalIDType;
	}

	@Override
	public String toString()
	{
		// Joins the id and its type with '&' as in an HL7 v2 HD component, e.g. XdsDomain[d1,
		// 1.2.3&ISO]; unset parts print as null.
		return "XdsDomain[" + name + ", " + xdsDomainUniversalID + "&" + xdsDomainUniversalIDType + "]";
	}
}
