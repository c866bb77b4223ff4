package com.lanbelor.proxy.cfg;

import com.lanbelor.configuration.Configuration;

/**
 * 
 * settings for the cache cleanup, read from the additional device configuration
 * 
 */
public class CacheCleanSettings
{
	/**
	 * Only the time-clean sleep and the three life times are read from configuration. The count
	 * sleep and the high and low water marks always keep these defaults.
	 */
	private int cacheTimeCleanThreadSleepTime = 30;
	private int cacheCountCleanThreadSleep = 30;
	private int cleanCacheRowsHighWater = 100000;
	private int cleanCacheRowsLowWater = 90000;
	/** max cache live time of XDSRegistry Attributes hash */
	private String maxCacheLifeTimeXdsAttrCache = "cacheLifeTime";
	/** max cache live time of psudonyms policies */
	private String maxCacheLifeTimePolicies = "cacheLifeTime";
	/** max cache live time of HISP MDN cache */
	private String maxCacheLifeTimeHispMDNs = "cacheLifeTime";

	/**
	 * @param additionalDeviceConfig
	 * @throws Exception
	 */
	public CacheCleanSettings(Configuration additionalDeviceConfig) throws Exception
	{
		// All values come from section "Spirit-Proxy"/"General" and replace the field defaults.
		// The sleep time is in seconds.
		cacheTimeCleanThreadSleepTime = additionalDeviceConfig.getIntValue("Spirit-Proxy", "General", "CacheTimeCleanThreadSleepInSec");
		maxCacheLifeTimeXdsAttrCache = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "MaxCacheLifeTime");
		maxCacheLifeTimePolicies = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "MaxCacheLifeTimePolicies");
		maxCacheLifeTimeHispMDNs = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "MaxCacheLifeTimeHispMDNs");
	}

	@Override
	public String toString()
	{
		// The count sleep and the water-mark settings are not included.
		return "CacheCleanSettings, \n         cacheTimeCleanThreadSleepTime '" + cacheTimeCleanThreadSleepTime + "'\n         " +
				"maxCacheLifeTimeHispMDNs '" + maxCacheLifeTimeHispMDNs +
				", maxCacheLifeTime '" + maxCacheLifeTimeXdsAttrCache + "',maxCacheLifeTimePolicies '" + maxCacheLifeTimePolicies + "'\n         ";
	}

	// sleep time of cleanup thread
	/**
	 * @return cacheTimeCleanThreadSleepTime in seconds
	 */
	public int getCacheTimeCleanThreadSleepTime()
	{
		return cacheTimeCleanThreadSleepTime;
	}

	/** @return value 'maxCacheLifeTimeXdsAttrCache' */
	public String getMaxCacheLifeTimeXdsAttr()
	{
		return maxCacheLifeTimeXdsAttrCache;
	}

	/** @return value 'maxCacheLifeTimePolicies' */
	public String getMaxCacheLifeTimePolicies()
	{
		return maxCacheLifeTimePolicies;
	}

	/** @return value 'maxCacheLifeTimeHispMDNs' */
	public String getMaxCacheLifeTimeHispMDNs()
	{
		return maxCacheLifeTimeHispMDNs;
	}

} // CacheCleanSettings
