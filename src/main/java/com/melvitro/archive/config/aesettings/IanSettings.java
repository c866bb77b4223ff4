/*
 * Holds two IAN flags that say whether instances are deleted and whether KOS entries are
 * deprecated when they are unavailable. The flags are either passed in directly or read from the
 * "IAN" path of a configuration.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;

public class IanSettings
{
	private boolean deleteInstances;

	private boolean deprecateKos;

	public IanSettings(boolean deleteInstances, boolean deprecateKos)
	{
		super();
		this.deleteInstances = deleteInstances;
		this.deprecateKos = deprecateKos;
	}

	public IanSettings(Configuration c)
	{
		String[] ianConfigPath = {"IAN"};
		// Each key is read in its own try block. A failed read sets that flag to false and prints
		// the stack trace, and the second key is still read when the first one fails.
		try
        {
	        deleteInstances = c.getBooleanValue(ianConfigPath, "DeleteInstanceWhenUnavailable");
        } catch (ConfigurationException e)
        {
        	deleteInstances = false;
	        e.printStackTrace();
        }
		
        try
        {
	        deprecateKos = c.getBooleanValue(ianConfigPath, "DeprecateKosWhenUnavailable");
        } catch (ConfigurationException e)
        {
        	deprecateKos = false;
	        e.printStackTrace();
        }
	}

	public boolean deleteInstances()
	{
		return deleteInstances;
	}

	public boolean deprecateKos()
	{
		return deprecateKos;
	}

}
