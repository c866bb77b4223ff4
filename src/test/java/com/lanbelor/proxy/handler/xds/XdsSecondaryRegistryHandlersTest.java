/*
 * Drives the secondary-registry service with one replacement submission whose RPLC association
 * targets PRIMARY. Each test varies where the peer's two registries say the replaced document
 * lives. registry builds a peer handler that answers a SubmitObjectsRequest with a register
 * response and any other request with a query answer holding the given entries, so each registry
 * both answers lookups and accepts the forward. The second test points the service's primary
 * destination back at the proxy by editing its LDAP entry and reloading, and restores it in
 * finally. clear() empties the peer after each test.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.sun.net.httpserver.HttpHandler;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy service RegistrySecondary (/EldaZo/registry/secondary, handlers
 * XdsForwardLifecycle and XdsSubmitDestinationRouting): a replacement of a document known by the
 * primary registry's UUID goes to the secondary registry ($PEER_URL/registry2), because there the
 * replaced document lies in another repository, and refers to it by the secondary's UUID; one
 * whose replaced document lies in the primary's repository goes through RegistrySecondaryPrimary
 * (/EldaZo/registry/secondary/primary) to the primary and refers to it by the primary's UUID again.
 */
public class XdsSecondaryRegistryHandlersTest
{
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	private static final String PRIMARY = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000031";
	private static final String SECONDARY = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000041";
	private static final String NEW = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000051";
	private static final String DN = "cn=13,ou=Proxy-Service-Registry,ou=Spirit-Proxy,cn=EldaZo,ou=configurations,o=spirit";

	/**
	 * Chooses by request text, so the same handler serves lookups and the forwarded submission.
	 */
	static HttpHandler registry(String documents)
	{
		return ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = (rq.contains("SubmitObjectsRequest") ? registryAnswer(REGISTER + "Response") : queryAnswer(documents)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		};
	}

	/** posts a replacement of the document known by the primary's UUID to /EldaZo/registry/secondary */
	static ProxyTestServer.Reply replacePrimary(ProxyTestServer p) throws Exception
	{
		// Entry 5 (uniqueID 2.999.1.7.5) is submitted with an RPLC association from NEW to
		// PRIMARY, the primary's UUID of the replaced document.
		String submission = "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ stableEntry(5, PID, "2.999.1.7.5", null)
				+ "<rim:Association id='urn:uuid:aa000000-0000-4000-8000-000000000005' associationType='urn:ihe:iti:2007:AssociationType:RPLC' sourceObject='" + NEW
				+ "' targetObject='" + PRIMARY + "'/></rim:RegistryObjectList></lcm:SubmitObjectsRequest>";
		return p.post("/EldaZo/registry/secondary", contentType(REGISTER), request(REGISTER, null, submission));
	}

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void replacementGoesToSecondaryWithItsUuid() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", registry(stableEntry(3, PID, "2.999.1.7.3", null)));
		p.peer().answer("/registry2", registry(stableEntry(4, PID, "2.999.1.7.3", null).replace("2.999.1.4", "2.999.2.4")));
		ProxyTestServer.Reply r = replacePrimary(p);

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// the primary was asked for its document only
		List<ProxyTestServer.Received> primary = p.peer().received("/registry");
		assertEquals(1, primary.size());
		// The primary is asked by PRIMARY's UUID, then the secondary by the uniqueID 2.999.1.7.3
		// found there; this is how one registry's UUID is mapped to the other's.
		assertTrue(primary.get(0).text(), primary.get(0).text().contains(PRIMARY));
		List<ProxyTestServer.Received> secondary = p.peer().received("/registry2");
		assertTrue(secondary.get(0).text(), secondary.get(0).text().contains("2.999.1.7.3"));
		// The last request to /registry2 is the forward, and it targets SECONDARY instead of
		// PRIMARY.
		String fw = secondary.get(secondary.size() - 1).text();
		assertTrue(fw, fw.contains("SubmitObjectsRequest") && fw.contains("targetObject=\"" + SECONDARY + "\""));
	}

	@Test
	public void replacementGoesToPrimaryWithItsUuid() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// RegistrySecondary's primary is RegistrySecondaryPrimary of the proxy itself (shipped at 127.0.0.1:8081)
		String shipped = null;
		// Finds the shipped SimpleDestination value; if none is found, shipped stays null and the
		// replace below throws.
		for (String v : p.ldap().getEntry(DN).getAttributeValues("cfgElement"))
			if (v.startsWith("SimpleDestination="))
				shipped = v;
		// Swaps only the host part for this proxy's base URL. The DELETE must name the exact
		// stored value, and finally reverses both steps in the same way.
		p.ldap().modify(DN, new Modification(ModificationType.DELETE, "cfgElement", shipped),
				new Modification(ModificationType.ADD, "cfgElement", shipped.replace("http://127.0.0.1:8081", p.baseUrl())));
		try
		{
			// The reload's status is checked so a rejected configuration fails here rather than in
			// the routing checks.
			assertEquals(200, p.reload().status);
			p.peer().answer("/registry", registry(stableEntry(3, PID, "2.999.1.7.3", null)));
			// The secondary's entry is left unchanged, so the replaced document lies in the
			// primary's repository and the replacement returns through the proxy to /registry.
			p.peer().answer("/registry2", registry(stableEntry(4, PID, "2.999.1.7.3", null)));
			ProxyTestServer.Reply r = replacePrimary(p);

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			List<ProxyTestServer.Received> primary = p.peer().received("/registry");
			String fw = primary.get(primary.size() - 1).text();
			assertTrue(fw, fw.contains("SubmitObjectsRequest") && fw.contains("targetObject=\"" + PRIMARY + "\""));
			// Lookups on /registry2 are allowed, but no submission may reach it.
			for (ProxyTestServer.Received s : p.peer().received("/registry2"))
				assertTrue(s.text(), !s.text().contains("SubmitObjectsRequest"));
		} finally
		{
			p.ldap().modify(DN, new Modification(ModificationType.DELETE, "cfgElement", shipped.replace("http://127.0.0.1:8081", p.baseUrl())),
					new Modification(ModificationType.ADD, "cfgElement", shipped));
			p.reload();
		}
	}
}
