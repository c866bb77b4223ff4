/*
 * Holds a repository's unique id and URL under a fixed name; everything except the name is set
 * after construction.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * A configured XDS repository: its unique id and the URL that takes Provide and Register and
 * Retrieve requests.
 */
public class XdsRepository
{
	private final String name;
	private String xdsRepositoryUniqueID;
	private String xdsRepositoryURL;

	public XdsRepository(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getXdsRepositoryUniqueID()
	{
		return xdsRepositoryUniqueID;
	}

	public void setXdsRepositoryUniqueID(String xdsRepositoryUniqueID)
	{
		this.xdsRepositoryUniqueID = xdsRepositoryUniqueID;
	}

	public String getXdsRepositoryURL()
	{
		return xdsRepositoryURL;
	}

	public void setXdsRepositoryURL(String xdsRepositoryURL)
	{
		this.xdsRepositoryURL = xdsRepositoryURL;
	}

	@Override
	public String toString()
	{
		// Unset fields print as null, e.g. XdsRepository[r1, null, null] before any setter runs.
		return "XdsRepository[" + name + ", " + xdsRepositoryUniqueID + ", " + xdsRepositoryURL + "]";
	}
}
