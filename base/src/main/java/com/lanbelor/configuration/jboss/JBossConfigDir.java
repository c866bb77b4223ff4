/*
 * Resolves the server configuration folder from a system property, either as a File or as a URI
 * string ready for appending file names; both return null when the property is unset or blank.
 */
package com.lanbelor.configuration.jboss;

import java.io.File;

/**
 * The configuration folder of the server, named by the system property
 * <code>jboss.server.config.dir</code> (as JBoss names it). Key stores, CRLs, code maps and the
 * other configuration files are read relative to it.
 */
public class JBossConfigDir
{
	public static final String PROPERTY = "jboss.server.config.dir";

	/**
	 * @return the configuration folder, or null when the system property is not set
	 */
	public static File getJBossConfigDir()
	{
		String dir = System.getProperty(PROPERTY);
		// A blank value counts as unset. Otherwise surrounding spaces are trimmed, and a relative
		// path is made absolute against the working directory.
		if (dir == null || dir.trim().length() == 0)
			return null;
		return new File(dir.trim()).getAbsoluteFile();
	}

	/**
	 * @return the configuration folder as a URI string without a closing slash (for example
	 *         "file:/opt/server/configuration"), so callers append "/" + file; null when the
	 *         system property is not set
	 */
	public static String getJBossConfigDirURIString()
	{
		File dir = getJBossConfigDir();
		if (dir == null)
			return null;
		String uri = dir.toURI().toString();
		// File.toURI ends an existing directory with '/'. Example: "file:/opt/cfg/" becomes
		// "file:/opt/cfg", so callers appending "/" + file never produce a double slash.
		if (uri.endsWith("/"))
			uri = uri.substring(0, uri.length() - 1);
		return uri;
	}
}
