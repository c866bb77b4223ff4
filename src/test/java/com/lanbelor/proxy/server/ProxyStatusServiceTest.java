/*
 * Reads the alive ping and the status XML from the shared ProxyTestServer, checking attributes by
 * substring or regex. It then searches the log lines the server captured during start for the
 * INIT_PROXY entries of both log streams.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The status servlet of the running proxy (web.xml /EldaZo/status): the alive ping and the status
 * XML with the services of the shipped configuration and the transaction counter; the start's
 * transaction log lines.
 */
public class ProxyStatusServiceTest
{
	@Test
	public void aliveAndStatusXml() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		ProxyTestServer.Reply alive = p.get("/EldaZo/status/alive");
		assertTrue(alive.body, alive.body.trim().endsWith("STILL ALIVE"));

		String xml = p.get("/EldaZo/status").body;
		assertTrue(xml, xml.contains("Status=\"SUCCESS\""));
		assertTrue(xml, xml.contains("DeviceName=\"EldaZo\""));
		// The counter depends on the traffic of other tests, so only its digit form is checked.
		assertTrue(xml, xml.matches("(?s).*TransactionCounter=\"\\d+\".*"));
		assertTrue(xml, xml.contains("Type=\"XdsRegistryProxy\""));

		// the start wrote its transaction log (ArchiveLogMessage) and STL lines
		java.util.List<String> logged = p.logged();
		// The AL. and STL. prefixes, each followed by the device name, tell the two log streams
		// apart.
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("AL.EldaZo ") && l.contains("[INIT_PROXY] init proxy device")));
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("STL.EldaZo ") && l.contains("action=INIT_PROXY")));
	}
}
