/*
 * Gives each plug-in configuration object typed reads of its configuration, all through one static
 * ConfigurationManager shared by every subclass. loadLdapCfg fetches the configuration for the
 * plug-in name and organisation, and setLdapCfg stores it and runs the subclass hook. Every getter
 * then reads the stored configuration by the CfgKeyDefine path {group, section} and key. Getters
 * called before a configuration is set throw ConfigurationException.
 */
package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Base of the configuration of an EHR plug-in. The configuration is the one named after the plug-in
 * in the configuration directory (<code>cn=&lt;plug-in name&gt;,ou=configurations</code>, read by
 * {@link ConfigurationManager}); a value is addressed by a {@link CfgKeyDefine} (group, section,
 * key). After the configuration has been read, {@link #afterSetLdapCfg(Transaction)} lets the
 * plug-in build what it derives from it.
 */
public abstract class EhrConfigBase
{
	/**
	 * Guarded by the class lock through the two synchronized static methods.
	 */
	private static ConfigurationManager manager = null;

	private final String name;
	/**
	 * Volatile so that a configuration set in one thread is seen by getters in other threads. A
	 * later load may replace it.
	 */
	private volatile Configuration cfg = null;

	/**
	 * @param name the plug-in name, which names its configuration
	 */
	protected EhrConfigBase(String name)
	{
		this.name = name;
	}

	/**
	 * @return the manager shared by the configurations of all plug-ins (opened on first use)
	 */
	public static synchronized ConfigurationManager getConfigurationManager()
	{
		// Created on first use; after resetConfigurationManager, the next call creates a fresh
		// manager.
		if (manager == null)
			manager = new ConfigurationManager();
		return manager;
	}

	/**
	 * Drops the shared manager with the configurations it has read; the next read goes to the
	 * directory again.
	 */
	public static synchronized void resetConfigurationManager()
	{
		// Configurations already handed to plug-ins stay in their objects; only later loads use
		// the new manager.
		manager = null;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Reads the configuration of the plug-in and hands it to {@link #setLdapCfg}.
	 *
	 * @param organisationDN the organization whose configuration is meant; null or empty for the
	 *            base DN of the directory
	 */
	public void loadLdapCfg(String organisationDN, Transaction t) throws Exception
	{
		// A blank organisation is passed as null, so "  " and "" both mean the base DN.
		String org = (organisationDN == null || organisationDN.trim().length() == 0) ? null : organisationDN;
		setLdapCfg(getConfigurationManager().getConfigurationFor(name, org), t);
	}

	/**
	 * Takes the configuration and calls {@link #afterSetLdapCfg(Transaction)}.
	 */
	public void setLdapCfg(Configuration cfg, Transaction t) throws Exception
	{
		// Stored before the hook runs, so the hook can read values through the getters. If the
		// hook throws, the new configuration stays set.
		this.cfg = cfg;
		if (t != null)
			t.addFine("EhrConfigBase.setLdapCfg: " + cfg + " set for " + name);
		afterSetLdapCfg(t);
	}

	public Configuration getLdapCfg()
	{
		return cfg;
	}

	/**
	 * Called after each setting of the configuration.
	 */
	protected abstract void afterSetLdapCfg(Transaction t) throws Exception;

	/**
	 * @return the value, null if no entry holds the key
	 * @throws ConfigurationException no configuration read, or no node group/section
	 */
	public String getStringValueFor(CfgKeyDefine key) throws ConfigurationException
	{
		return configuration().getStringValue(key.getPath(), key.getKey());
	}

	/**
	 * @return all values of the key in the section, an empty array if none
	 */
	public String[] getStringMultiValueFor(CfgKeyDefine key) throws ConfigurationException
	{
		return configuration().getStringMultiValue(key.getPath(), key.getKey());
	}

	/**
	 * @return true only for the value "true"
	 */
	public boolean getBooleanValueFor(CfgKeyDefine key) throws ConfigurationException
	{
		return configuration().getBooleanValue(key.getPath(), key.getKey());
	}

	/**
	 * @return the value as a number, 0 if not set
	 */
	public int getIntValueFor(CfgKeyDefine key) throws ConfigurationException
	{
		return configuration().getIntValue(key.getPath(), key.getKey());
	}

	/**
	 * @return the entries of the section that hold the key (e.g. one entry per configured class
	 *         code), an empty array if none
	 */
	public ConfigEntry[] getConfigEntries(CfgKeyDefine key) throws ConfigurationException
	{
		return configuration().getConfigEntriesContainingConfigElementWithKey(key.getPath(), key.getKey());
	}

	private Configuration configuration() throws ConfigurationException
	{
		// Read once into a local, so the null check and the use see the same object even if
		// another thread sets a new one in between.
		Configuration c = cfg;
		if (c == null)
			throw new ConfigurationException("configuration of " + name + " not read");
		return c;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
