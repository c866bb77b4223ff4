/*
 * Builds the database connection settings from ConfigProps: every key ds.<name>.url defines a data
 * source, and the default source is kept apart and must exist. The group-to-source lookup reads
 * dtoGroup.<index> from the captured settings at call time. The single instance is created lazily
 * and dropped by clear when ConfigProps reloads.
 */
package com.melvitro.cfg;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The database connections, from the settings of {@link ConfigProps}:
 *
 * <pre>
 * ds.&lt;name&gt;.url / ds.&lt;name&gt;.user / ds.&lt;name&gt;.password   one data source
 * dtoGroup.&lt;index&gt;=&lt;name&gt;                                 the data source of a DTO group
 * </pre>
 *
 * A DTO group without an entry uses the data source {@value #DEFAULT_DS}.
 */
public class DataSourceCfgs
{
	public static final String DEFAULT_DS = "local_default_ds";

	private static DataSourceCfgs instance = null;

	private final DataSourceCfg defaultDs;
	private final Map<String, DataSourceCfg> mapDsNameToDs = new TreeMap<String, DataSourceCfg>();
	/**
	 * The copy returned by ConfigProps.getProperties, so a later reload does not change this
	 * instance.
	 */
	private final Properties props;

	private DataSourceCfgs(Properties props)
	{
		this.props = props;
		for (Enumeration<?> en = props.propertyNames(); en.hasMoreElements();)
		{
			String key = (String) en.nextElement();
			if (key.startsWith("ds.") && key.endsWith(".url"))
			{
				// Strips "ds." (3 chars) and ".url" (4 chars): ds.archive.url gives archive, and
				// ds.a.b.url gives a.b.
				String name = key.substring(3, key.length() - 4);
				// user and password are null when their keys are absent.
				DataSourceCfg ds = new DataSourceCfg(name, value(key), value("ds." + name + ".user"), value("ds." + name + ".password"));
				// The default source is held only in defaultDs, so the map lists the other
				// sources.
				if (!name.equals(DEFAULT_DS))
					mapDsNameToDs.put(name, ds);
			}
		}
		String url = value("ds." + DEFAULT_DS + ".url");
		// Without a default URL the instance cannot be built, and instance() throws on every call
		// until the settings change.
		if (url == null)
			throw new IllegalStateException("no data source " + DEFAULT_DS + " (ds." + DEFAULT_DS + ".url) in " + ConfigProps.RESOURCE);
		defaultDs = new DataSourceCfg(DEFAULT_DS, url, value("ds." + DEFAULT_DS + ".user"), value("ds." + DEFAULT_DS + ".password"));
	}

	public static synchronized DataSourceCfgs instance()
	{
		if (instance == null)
			instance = new DataSourceCfgs(ConfigProps.getProperties());
		return instance;
	}

	static synchronized void clear()
	{
		instance = null;
	}

	/**
	 * @return the data sources other than {@value #DEFAULT_DS}, by name
	 */
	public Map<String, DataSourceCfg> getMapDsNameToDs()
	{
		return Collections.unmodifiableMap(mapDsNameToDs);
	}

	public DataSourceCfg getDefaultDsCfg()
	{
		return defaultDs;
	}

	/**
	 * @return the data source of the DTO group
	 * @throws IllegalStateException if the group names a data source that is not configured
	 */
	public DataSourceCfg getDsCfgForDtoGroup(int dtoGroupIndex)
	{
		String name = value("dtoGroup." + dtoGroupIndex);
		// An unset entry or one naming the default gives the default; e.g. dtoGroup.3=archive
		// returns the archive source.
		if (name == null || name.equals(DEFAULT_DS))
			return defaultDs;
		DataSourceCfg ds = mapDsNameToDs.get(name);
		if (ds == null)
			throw new IllegalStateException("DTO group " + dtoGroupIndex + " uses data source '" + name + "', which is not configured in " + ConfigProps.RESOURCE);
		return ds;
	}

	private String value(String key)
	{
		// Values are trimmed, so a trailing space in the file does not change a name or URL.
		String v = props.getProperty(key);
		return v == null ? null : v.trim();
	}
}
