/*
 * Registers the data store plug-in under its fixed name and builds one for each session it is
 * asked for.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * Creator of the data store plug-in ("DataStorePlugin").
 */
public class DataStorePluginCreator extends EhrBasePluginCreator
{
	public static final String PLUGIN_NAME = "DataStorePlugin";

	@Override
	protected DataStoreEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception
	{
		return new DataStoreEhrBasePlugin(session);
	}

	/**
	 * @return the data store plug-in of the session
	 */
	public static DataStorePluginAccess getSDSPluginAccess(EhrSessionBase session) throws EhrException
	{
		// The name lookup goes through the session, and the cast fails if another plug-in was
		// registered under this name.
		return (DataStorePluginAccess) session.getPluginAccess(PLUGIN_NAME);
	}
}
