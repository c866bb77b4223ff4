/*
 * Changes the running proxy's LDAP configuration directly, reloads it and reads the status XML to
 * see the change. The finally block restores the log level, deletes the added entry and reloads
 * again, so later tests on the shared server see the shipped configuration even after a failed
 * assertion. The closing call with ?fq checks that the ForwardManag singleton is still running
 * afterwards.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.junit.Test;

/**
 * The reload servlet of the running proxy (/EldaZo/reload): the configuration is read again, so a
 * value changed in the directory (the log level) and a proxy service added there show up in the
 * status; ?fq leaves the forward queue running (see XdsSubmitFqHandlerTest for an order it sends).
 */
public class ProxyReloadServiceTest
{
	private static final String DN_GENERAL = "cn=0,ou=General,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";
	private static final String DN_NEW = "cn=1,ou=Proxy-Service-PolRep,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";

	@Test
	public void changedConfigurationShowsUpAfterReload() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The delete below names the exact value LogLevel=INFO, so this check confirms it is
		// present first.
		assertTrue(p.get("/EldaZo/status").body.contains("LogLevel=\"INFO\""));

		// One modify operation removes the INFO value and adds WARNING, so the attribute is never
		// left without a log level in between.
		p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "LogLevel=INFO"),
				new Modification(ModificationType.ADD, "cfgElement", "LogLevel=WARNING"));
		// Adds a new cfgEntry, cn=1, under Proxy-Service-PolRep; its ProxyServiceName must show up
		// as Name in the status after the reload.
		p.ldap().add("dn: " + DN_NEW, "objectClass: top", "objectClass: cfgEntry", "cn: 1", "cfgElement: ProxyServiceName=PolRepReloaded",
				"cfgElement: FilterRemoteAddress=192\\.0\\.2\\.1#", "cfgElement: SimpleDestination=$PEER_URL/polrep2");
		try
		{
			assertEquals(200, p.reload().status);
			String xml = p.get("/EldaZo/status").body;
			assertTrue(xml, xml.contains("LogLevel=\"WARNING\""));
			assertTrue(xml, xml.contains("Name=\"PolRepReloaded\""));
		} finally
		{
			p.ldap().modify(DN_GENERAL, new Modification(ModificationType.DELETE, "cfgElement", "LogLevel=WARNING"),
					new Modification(ModificationType.ADD, "cfgElement", "LogLevel=INFO"));
			p.ldap().delete(DN_NEW);
			// Reloading after the restore makes the running proxy drop the added service again;
			// the checks after the finally block confirm it.
			p.reload();
		}
		String xml = p.get("/EldaZo/status").body;
		assertTrue(xml, xml.contains("LogLevel=\"INFO\""));
		assertFalse(xml, xml.contains("PolRepReloaded"));

		assertEquals(200, p.get("/EldaZo/reload?fq").status);
		assertTrue(com.melvitro.forward.main.ForwardManag.getInstance().isRunning());
	}
}
