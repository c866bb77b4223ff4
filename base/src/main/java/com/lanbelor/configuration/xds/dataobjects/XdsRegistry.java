/*
 * Pairs a registry's endpoint URL with the XdsDomain it serves; both start null and are set after
 * construction.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * A configured XDS registry: its URL and the affinity domain (XdsDomain) whose patient ids it
 * holds.
 */
public class XdsRegistry
{
	private final String name;
	private String xdsRegistryURL;
	/**
	 * Holds the domain object itself, not a copy, so changes made to that XdsDomain show through
	 * this registry.
	 */
	private XdsDomain xdsDomainObject;

	public XdsRegistry(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getXdsRegistryURL()
	{
		return xdsRegistryURL;
	}

	public void setXdsRegistryURL(String xdsRegistryURL)
	{
		this.xdsRegistryURL = xdsRegistryURL;
	}

	public XdsDomain getXdsDomainObject()
	{
		return xdsDomainObject;
	}

	public void setXdsDomainObject(XdsDomain xdsDomainObject)
	{
		this.xdsDomainObject = xdsDomainObject;
	}

	@Override
	public String toString()
	{
		return "XdsRegistry[" + name + ", " + xdsRegistryURL + ", " + xdsDomainObject + "]";
	}
}
