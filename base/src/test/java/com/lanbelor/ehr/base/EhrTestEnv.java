/*
 * Sets up and tears down the shared test environment for the EHR plug-in tests, kept in static
 * fields. cfgDir creates the temporary folders lazily and only once, and points the configuration
 * and data store system properties at them. start calls cfgDir first, then fills an in-memory
 * directory from LDIF resources on the class path, begins listening, publishes its URL as a system
 * property and resets the configuration manager so the new directory is read. stop ends the
 * application and the directory and resets the configuration manager the same way, so start may be
 * called again afterwards.
 */
package com.lanbelor.ehr.base;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.plugin.dataStore.SDSStore;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;

/**
 * What the EHR plug-in tests need: an in-memory configuration directory on loopback with the
 * shipped configuration ldap/eldazo.ldif, which holds the plug-in configurations (and what a test
 * adds), a temporary configuration folder (one per JVM, as the plug-ins resolve their folders
 * once) and data store folder, and the EHR application with a plain session.
 */
public class EhrTestEnv
{
	/**
	 * The folder is created once per JVM and never replaced. Later calls return its cfg subfolder.
	 */
	private static File dir = null;
	private static InMemoryDirectoryServer ldap = null;

	/**
	 * @return the configuration folder of this JVM's tests
	 */
	public static synchronized File cfgDir() throws Exception
	{
		if (dir == null)
		{
			dir = Files.createTempDirectory("ehrtest").toFile();
			new File(dir, "cfg").mkdirs();
			System.setProperty(JBossConfigDir.PROPERTY, new File(dir, "cfg").getAbsolutePath());
			System.setProperty(SDSStore.DIR_PROPERTY, new File(dir, "datastore").getAbsolutePath());
			final File d = dir;
			// A shutdown hook deletes the whole temporary folder, data store included, when the
			// JVM exits. The test code never deletes it itself.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run()
				{
					FileSystemUtil.deleteDir(d);
				}
			});
		}
		return new File(dir, "cfg");
	}

	/**
	 * Starts the directory with the plug-in configurations and the given further LDIF resources.
	 */
	public static synchronized void start(String... ldifResources) throws Exception
	{
		cfgDir();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=spirit");
		// A null schema turns off schema checking, so the LDIF entries are added without needing
		// object class definitions.
		cfg.setSchema(null);
		// Port 0 lets the system choose a free port, and the port actually bound is read back
		// after listening starts.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		// The plug-in configuration is imported first and the caller's resources after it, all
		// before the server starts listening.
		_import("ldap/eldazo.ldif");
		for (String r : ldifResources)
			_import(r);
		ldap.startListening();
		// The URL is built from the port in use and the base DN, and the configuration manager is
		// reset so that it reads from this directory.
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit");
		EhrConfigBase.resetConfigurationManager();
	}

	private static void _import(String resource) throws Exception
	{
		InputStream in = EhrTestEnv.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new IllegalStateException("no " + resource + " on the class path");
		// A false first argument keeps the entries already present, so each import adds to the
		// ones before it.
		ldap.importFromLDIF(false, new LDIFReader(in));
	}

	public static InMemoryDirectoryServer ldap()
	{
		return ldap;
	}

	/**
	 * @return a new plain session of the EHR application (which is started if it is not running)
	 */
	public static EhrSessionBase session(String id)
	{
		EhrApplication app = EhrApplication.getInstance("SpiritEhrPortal", "", "EHR_PORTAL");
		// The session is added first and then fetched back by its id.
		app.addEhrSession(new EhrPlainSession(id));
		return app.getEhrSession(id);
	}

	/**
	 * Ends the EHR application and the directory.
	 */
	public static synchronized void stop()
	{
		EhrApplication app = EhrApplication.getNullAbleInstance();
		if (app != null)
			app.destroy();
		if (ldap != null)
			ldap.shutDown(true);
		// The field is cleared so that a later start builds a new server.
		ldap = null;
		LdapConnectionClient.getInstance().close();
		EhrConfigBase.resetConfigurationManager();
	}
}
