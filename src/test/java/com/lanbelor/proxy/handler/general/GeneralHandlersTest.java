/*
 * Drives three general handlers through the shared test proxy, each on its own path under
 * /EldaZo/registry, by posting a stored-query SOAP request, then checks what the peer server
 * received or what the proxy logged. The @Before method clears the peer and gives /registry a
 * fixed successful response with an empty object list. Every test therefore starts with no
 * recorded requests, and the registry always answers the same way. The delegation test adds a
 * second canned answer on /delegation.
 */
package com.lanbelor.proxy.handler.general;

import static com.lanbelor.proxy.server.SXRegProxyServiceTest.RSQ;
import static com.lanbelor.proxy.server.SXRegProxyServiceTest.storedQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The general handlers of the running proxy on registry services of their own (LDIF
 * Proxy-Service-Registry cn=30-32): the request edit ManipulateXml2Edit run for stored queries only
 * (DependencyHandler ManipulateXml1Gate), the class path dump ClassPathDump and the answer
 * delegation RspDelegation.
 */
public class GeneralHandlersTest
{
	/**
	 * SOAP 1.2 media type; each post appends an action parameter naming the stored query, which
	 * the handlers can select on.
	 */
	private static final String SOAP = "application/soap+xml; charset=UTF-8";
	private static final String ANSWER = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
			+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList/></query:AdhocQueryResponse></env:Body></env:Envelope>";

	private ProxyTestServer p;

	@Before
	public void peer() throws Exception
	{
		p = ProxyTestServer.get();
		// Without clearing, requests left by earlier tests on the shared server would make the
		// exact size checks below fail.
		p.peer().clear();
		p.peer().answer("/registry", SOAP, ANSWER);
	}

	@Test
	public void storedQueriesOnlyAreEdited() throws Exception
	{
		String mpq = "urn:ihe:iti:2009:MultiPatientStoredQuery";
		// Same endpoint, two query ids: the RSQ query must arrive with returnType LeafClass and
		// the multi-patient one with ObjectRef. The order of these two posts therefore fixes which
		// index holds which.
		assertEquals(200, p.post("/EldaZo/registry/xmledit", SOAP + "; action=\"" + RSQ + "\"", storedQuery(RSQ)).status);
		assertEquals(200, p.post("/EldaZo/registry/xmledit", SOAP + "; action=\"" + mpq + "\"", storedQuery(mpq)).status);

		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(2, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains("returnType=\"LeafClass\""));
		assertTrue(got.get(1).text(), got.get(1).text().contains("returnType=\"ObjectRef\""));
	}

	@Test
	public void classPathDumped() throws Exception
	{
		// Only lines logged by this request are searched, since the log of the shared server
		// already holds entries from other tests.
		int before = p.logged().size();
		assertEquals(200, p.post("/EldaZo/registry/classpath", SOAP + "; action=\"" + RSQ + "\"", storedQuery(RSQ)).status);

		String log = String.join("\n", p.logged().subList(before, p.logged().size()));
		assertTrue(log, log.contains("ClassPathDumpHandler dumpCP for Class :org.apache.log4j.Logger"));
		assertTrue(log, log.contains("log4j-1.2"));
	}

	@Test
	public void answerDelegated() throws Exception
	{
		// Overrides the answer for /delegation only, adding one ObjectRef whose id must reappear
		// in the proxy's reply to the client.
		p.peer().answer("/delegation", SOAP, ANSWER.replace("<rim:RegistryObjectList/>", "<rim:RegistryObjectList><rim:ObjectRef id='urn:uuid:delegated'/></rim:RegistryObjectList>"));

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/delegation", SOAP + "; action=\"" + RSQ + "\"", storedQuery(RSQ));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("urn:uuid:delegated"));
		List<ProxyTestServer.Received> got = p.peer().received("/delegation");
		assertEquals(1, got.size());
		// The delegation target receives the registry's AdhocQueryResponse rather than the query,
		// and its own answer becomes the client's reply.
		assertTrue(got.get(0).text(), got.get(0).text().contains("AdhocQueryResponse"));
	}
}
