package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.TestPixManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy service RegistryAffDom (/EldaZo/registry/affdom, handler
 * XdsAffDomDocCollector): the PIX manager links the patient 4711 with 4799 of the same affinity
 * domain; the registry is queried for both and the caller gets the documents of both under 4711.
 */
public class XdsAffDomDocCollectorTest
{
	private static final String SQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	/**
	 * XML-unescaped CX form of the linked ID, used both in the stub's document entry and to spot
	 * its query.
	 */
	private static final String LINKED = "4799^^^&2.999.1.1&ISO";

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void documentsOfLinkedIdsMerged() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The PIX answer links the caller's PID, 4799 and L-17 of the foreign domain 2.999.9.9.
		try (TestPixManager pix = new TestPixManager(p, PID + "~" + LINKED + "~L-17^^^&2.999.9.9&ISO"))
		{
			answerRegistry(p, "");
			String rq = request(SQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null));
			ProxyTestServer.Reply r = p.post("/EldaZo/registry/affdom", contentType(SQ), rq);

			assertEquals(r.toString(), 200, r.status);
			// One PIX lookup serves the whole query.
			assertEquals(1, pix.queries.size());
			List<ProxyTestServer.Received> got = p.peer().received("/registry");
			// Two registry queries, one for PID and one for 4799; L-17 is not queried.
			assertEquals(2, got.size());
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			// Unique IDs of both documents: 2.999.1.7.1 from PID's answer, 2.999.1.7.2 from
			// 4799's.
			assertTrue(r.body, r.body.contains("value=\"2.999.1.7.1\"") && r.body.contains("value=\"2.999.1.7.2\""));
			// The linked document is returned under the caller's ID, so 4799 appears nowhere.
			assertFalse(r.body, r.body.contains("4799"));

			// the registry answers the query for 4799 with a warning beside its document
			p.peer().clear();
			answerRegistry(p, "<rs:RegistryErrorList xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'><rs:RegistryError errorCode='XDSRegistryError'"
					+ " codeContext='Registry busy' severity='urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warning'/></rs:RegistryErrorList>");
			// Same request again; the PIX manager and the registry stub are still in place.
			r = p.post("/EldaZo/registry/affdom", contentType(SQ), rq);

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("Registry busy") && r.body.contains("value=\"2.999.1.7.2\""));
			// ebRS: the RegistryErrorList of a query response comes before its RegistryObjectList
			assertTrue(r.body, r.body.indexOf("RegistryErrorList") < r.body.indexOf("RegistryObjectList"));
		}
	}

	/** The registry answers the query for the linked ID 4799 with its document, after the given error list. */
	private static void answerRegistry(ProxyTestServer p, String linkedErrors)
	{
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The error list goes in just before RegistryObjectList; with "" the answer is
			// unchanged. Any request without 4799 gets PID's document.
			byte[] b = (rq.contains("4799") ? queryAnswer(stableEntry(2, LINKED, "2.999.1.7.2", null)).replace("<rim:RegistryObjectList>", linkedErrors + "<rim:RegistryObjectList>")
					: queryAnswer(stableEntry(1, PID, "2.999.1.7.1", null))).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			// Closing the exchange finishes the response.
			ex.close();
		});
	}
}
