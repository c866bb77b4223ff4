/*
 * Loads a properties resource from the class path on first access and lets system properties named
 * configprops.<key> override single entries. All reads go through synchronized static methods.
 * reload reads the file again and drops the cached DataSourceCfgs, so it is rebuilt from the new
 * values.
 */
package com.melvitro.cfg;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The basic settings of the archive and the proxy, read from the class path resource
 * {@value #RESOURCE}: the database connections (see {@link DataSourceCfgs}).
 */
public class ConfigProps
{
	public static final String RESOURCE = "configprops.properties";

	private static final Logger logger = Logger.getLogger(ConfigProps.class);
	/**
	 * Null until the first successful load; each load replaces it whole and never changes it in
	 * place.
	 */
	private static Properties props = null;

	/**
	 * Reads the settings unless they were read already.
	 */
	public static synchronized void init()
	{
		if (props == null)
			load();
	}

	/**
	 * Reads the settings again; the data source settings are rebuilt on their next use.
	 */
	public static void reload()
	{
		load();
		DataSourceCfgs.clear();
	}

	private static synchronized void load()
	{
		Properties p = new Properties();
		InputStream in = ConfigProps.class.getClassLoader().getResourceAsStream(RESOURCE);
		// A missing resource throws and props stays as it was, so after a failed first load the
		// next access tries again.
		if (in == null)
			throw new IllegalStateException("settings file " + RESOURCE + " not found on the class path");
		try
		{
			p.load(in);
		} catch (IOException e)
		{
			throw new IllegalStateException("cannot read " + RESOURCE, e);
		} finally
		{
			try
			{
				// Closed in finally so the stream is released even when reading fails.
				in.close();
			} catch (IOException ignored)
			{
			}
		}
		// a system property configprops.<key> overrides the setting <key> (e.g. a test database)
		for (String k : System.getProperties().stringPropertyNames())
			if (k.startsWith("configprops."))
				p.setProperty(k.substring("configprops.".length()), System.getProperty(k));
		// Assigned only after the file and the overrides are fully read, so a failed reload keeps
		// the previous settings.
		props = p;
		logger.info("read " + RESOURCE + ": " + p.size() + " settings");
	}

	/**
	 * @return the setting (trimmed), or null if it is not set
	 */
	public static synchronized String getProperty(String key)
	{
		init();
		String v = props.getProperty(key);
		return v == null ? null : v.trim();
	}

	/**
	 * @return a copy of all settings
	 */
	public static synchronized Properties getProperties()
	{
		init();
		Properties copy = new Properties();
		// A copy, so callers cannot change the shared settings.
		copy.putAll(props);
		return copy;
	}
}
