/*
 * Drives one shared proxy from ProxyTestServer.get() through a mapped POST and an unmatched GET.
 * It compares how many requests the peer's /reverse endpoint has recorded before and after each
 * call, so requests that other tests left there do not affect the checks.
 */
package com.lanbelor.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.Test;

/**
 * The reverse-proxy filter EldaZoFilter in front of the web application: a request whose URI
 * matches a key of code map ReverseProxyMap (/EldaZo/ReverseProxy/.*) has its body posted to the
 * mapped URL (the peer's /reverse) and gets the target's answer; an unmatched request goes down the
 * chain to the proxy's servlets.
 */
public class EldaZoFilterTest
{
	@Test
	public void mappedRequestIsReverseProxiedAndUnmatchedOneGoesOn() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/reverse", "application/json", "{\"answer\":\"from the target\"}");
		// Baseline count, because the peer's list may already hold requests from other tests on
		// the shared server; every later check is relative to it.
		int before = p.peer().received("/reverse").size();

		ProxyTestServer.Reply r = p.post("/EldaZo/ReverseProxy/orders/17", "application/json", "{\"order\":17}");

		assertEquals(r.body, 200, r.status);
		assertEquals("{\"answer\":\"from the target\"}", r.body);
		assertTrue(r.contentType, r.contentType.startsWith("application/json"));
		assertEquals(before + 1, p.peer().received("/reverse").size());
		// get(before) is the first request this test caused; with three earlier requests, for
		// example, it is index 3.
		ProxyTestServer.Received sent = p.peer().received("/reverse").get(before);
		assertEquals("{\"order\":17}", sent.text());
		assertEquals("application/json", sent.header("Content-Type"));

		ProxyTestServer.Reply unmatched = p.get("/EldaZo/status/alive");
		assertTrue(unmatched.body, unmatched.body.contains("STILL ALIVE"));
		// An unchanged count shows that the unmatched status request never reached /reverse.
		assertEquals(before + 1, p.peer().received("/reverse").size());

		// a form-encoded body reaches the target as well
		r = p.post("/EldaZo/ReverseProxy/orders/18", "application/x-www-form-urlencoded", "order=18&item=a");
		assertEquals(r.body, 200, r.status);
		assertEquals(before + 2, p.peer().received("/reverse").size());
		// Index before + 1 is the second request this test sent, so the raw form body must arrive
		// unchanged.
		assertEquals("order=18&item=a", p.peer().received("/reverse").get(before + 1).text());
	}
}
