/*
 * Starts an UnboundID in-memory directory once per class, loads the shipped LDIF into it and
 * points the LDAP client's URL property at it, restoring the old value afterwards. The test reads
 * the device configuration, changes the directory behind it and reads again. It then writes two
 * copies back to show that the copy read before the change is refused.
 */
package com.lanbelor.proxy.cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves the shipped LDIF (ldap/eldazo.ldif) from an in-memory directory on a free loopback port
 * and reads the proxy's device configuration the way ProxyDevice does.
 */
public class EldaZoLdapConfigurationTest
{
	/**
	 * Entries holding the General settings and the first registry service; their cfgElement values
	 * are key=value pairs.
	 */
	private static final String DN_GENERAL = "cn=0,ou=General,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
	private static final String DN_REGISTRY = "cn=0,ou=Proxy-Service-Registry,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";

	private static InMemoryDirectoryServer server;
	private static String oldUrl;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=spirit");
		// With no schema, the LDIF's own attributes and object classes load without definitions.
		cfg.setSchema(null);
		// Port 0 picks a free port, which is read back with getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(cfg);
		// true clears the directory before importing.
		server.importFromLDIF(true, new LDIFReader(EldaZoLdapConfigurationTest.class.getClassLoader().getResourceAsStream("ldap/eldazo.ldif")));
		server.startListening();
		// Kept so that stopDirectory can put back the URL the JVM had before.
		oldUrl = System.getProperty(LdapConnectionClient.URL_PROPERTY);
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + server.getListenPort() + "/o=spirit");
	}

	@AfterClass
	public static void stopDirectory()
	{
		// The shared client is closed before the server stops, so its connection to this directory
		// does not outlive it.
		LdapConnectionClient.getInstance().close();
		if (oldUrl == null)
			System.clearProperty(LdapConnectionClient.URL_PROPERTY);
		else
			System.setProperty(LdapConnectionClient.URL_PROPERTY, oldUrl);
		server.shutDown(true);
	}

	@Test
	public void readsShippedValuesAndChanges() throws Exception
	{
		Configuration c = new ConfigurationManager().getConfigurationFor("EldaZo");
		assertEquals("INFO", c.getStringValue("Spirit-Proxy", "General", "LogLevel"));
		assertEquals(300, c.getIntValue("Spirit-Proxy", "General", "CacheTimeCleanThreadSleepInSec"));
		assertFalse(c.getBooleanValue("Spirit-Proxy", "General", "UseStaticHttpsSocektSetup"));
		assertEquals("TLSv1.2", c.getStringValue("Spirit-Proxy", "General", "tlsVersion"));
		// Not in the shipped LDIF; it appears once added below.
		assertNull(c.getBinaryValue("Spirit-Proxy", "General", "truststore"));

		ConfigNode registry = c.getConfigNode(new String[] { "Spirit-Proxy", "Proxy-Service-Registry" });
		assertNotNull(registry);
		ConfigEntry[] entries = registry.getConfigEntries();
		assertTrue(entries.length >= 1); // cn=0 first; other registry services follow
		assertEquals("Registry", entries[0].getStringValue("ProxyServiceName"));
		String[] handlers = entries[0].getMultiValue("InjectionHandlers"); // the shipped list, QueryArgumentModify first
		assertEquals("QueryArgumentModify", handlers[0]);
		// An unknown node yields null rather than an exception.
		assertNull(c.getConfigNode(new String[] { "Spirit-Proxy", "Proxy-Service-Unknown" }));

		// a change in the directory (multi-valued list, binary value) shows up on the next read
		byte[] store = { 1, 2, 0, (byte) 0xff, '=' };
		// The element is the bytes of "truststore=" followed by the raw value, 11 + 5 = 16 bytes.
		// The value holds 0, 0xFF and another '=', so the read must keep every byte after the
		// first '='.
		byte[] storeElement = new byte["truststore=".length() + store.length];
		System.arraycopy("truststore=".getBytes("UTF-8"), 0, storeElement, 0, "truststore=".length());
		System.arraycopy(store, 0, storeElement, "truststore=".length(), store.length);
		// Adds two more values to the multi-valued InjectionHandlers; the read below expects them
		// after the shipped ones, in this order.
		server.modify(DN_REGISTRY, new Modification(ModificationType.ADD, "cfgElement", "InjectionHandlers=XUA", "InjectionHandlers=XACML"));
		server.modify(DN_GENERAL, new Modification(ModificationType.ADD, "cfgElement", storeElement));
		// A new ConfigurationManager reads the directory again, while c keeps the values it read
		// before.
		Configuration c2 = new ConfigurationManager().getConfigurationFor("EldaZo");
		String[] changed = java.util.Arrays.copyOf(handlers, handlers.length + 2);
		changed[handlers.length] = "XUA";
		changed[handlers.length + 1] = "XACML";
		assertArrayEquals(changed,
				c2.getConfigNode(new String[] { "Spirit-Proxy", "Proxy-Service-Registry" }).getConfigEntries()[0].getMultiValue("InjectionHandlers"));
		assertArrayEquals(store, c2.getBinaryValue("Spirit-Proxy", "General", "truststore"));

		// writing back: c2 is stored; c, read before, would overwrite that change and is refused
		c2.getConfigElementContainingKey(new String[] { "Spirit-Proxy", "General" }, "LogLevel").setValue("FINE");
		c.getConfigElementContainingKey(new String[] { "Spirit-Proxy", "General" }, "LogLevel").setValue("WARNING");
		ConfigurationManager writer = new ConfigurationManager();
		writer.writeConfiguration(c2, false);
		try
		{
			writer.writeConfiguration(c, false);
			fail("stale configuration written");
		} catch (ConcurrentModificationException expected)
		{
		}
		// The stored LogLevel comes from c2, and writing c2 kept the binary truststore value.
		Configuration c3 = new ConfigurationManager().getConfigurationFor("EldaZo");
		assertEquals("FINE", c3.getStringValue("Spirit-Proxy", "General", "LogLevel"));
		assertArrayEquals(store, c3.getBinaryValue("Spirit-Proxy", "General", "truststore"));
	}
}
