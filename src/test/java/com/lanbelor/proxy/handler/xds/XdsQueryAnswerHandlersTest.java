/*
 * Runs a FindDocuments query through the filter service against a peer /registry that serves two
 * requests. The document query is answered with two entries of the patient, and the follow-up
 * association query with the associations each test passes in. filter posts the query and checks
 * that the proxy's second request named only NEW and that only NEW is in the reply. It then
 * returns the reply body for the test's own association checks, so the two tests differ only in
 * the associations the registry returns.
 */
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

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy service RegistryFilter (/EldaZo/registry/filter, handlers XdsQuery1DocFilter,
 * XdsQueryAssocAdder and XdsQueryRspFilter): the registry finds two documents of the patient; the
 * proxy keeps only the newer document, asks the registry for its associations and adds them, then
 * drops the association whose target is not in the answer.
 */
public class XdsQueryAnswerHandlersTest
{
	private static final String SQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String OLD = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000011";
	private static final String NEW = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000021";

	/**
	 * Builds an IHE-typed association, e.g. type APND gives associationType
	 * urn:ihe:iti:2007:AssociationType:APND. The attribute quotes here are single, while checks on
	 * the proxy's output look for double quotes.
	 */
	static String assoc(String id, String type, String source, String target)
	{
		return "<rim:Association id='" + id + "' associationType='urn:ihe:iti:2007:AssociationType:" + type + "' sourceObject='" + source + "' targetObject='" + target + "'/>";
	}

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void associationsAddedAndOlderDocumentFiltered() throws Exception
	{
		// an addendum to the newer document, and a transform of it whose target is not in the answer
		String r = filter(assoc("urn:uuid:aa000000-0000-4000-8000-000000000001", "APND", "urn:uuid:aa000000-0000-4000-8000-0000000000ff", NEW)
				+ assoc("urn:uuid:aa000000-0000-4000-8000-000000000002", "XFRM", NEW, "urn:uuid:aa000000-0000-4000-8000-0000000000ee"));
		// APND targets NEW, which is in the answer, so it stays; XFRM targets a document not in
		// the answer, so it is dropped.
		assertTrue(r, r.contains("AssociationType:APND"));
		assertFalse(r, r.contains("AssociationType:XFRM"));
	}

	@Test
	public void olderDocumentWithAddendumFromOutsideFiltered() throws Exception
	{
		// each document has an addendum from a document that is not in the answer
		String r = filter(assoc("urn:uuid:aa000000-0000-4000-8000-000000000001", "APND", "urn:uuid:aa000000-0000-4000-8000-0000000000ff", OLD)
				+ assoc("urn:uuid:aa000000-0000-4000-8000-000000000002", "APND", "urn:uuid:aa000000-0000-4000-8000-0000000000ee", NEW));
		// A source outside the answer does not remove an association: the first goes because its
		// target OLD was filtered out, and the second stays because it targets NEW.
		assertFalse(r, r.contains("aa000000-0000-4000-8000-000000000001"));
		assertTrue(r, r.contains("aa000000-0000-4000-8000-000000000002"));
	}

	/** the answer of /EldaZo/registry/filter when the registry finds OLD and NEW and has these associations of them */
	private static String filter(String assocs) throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Entry 2 gets a later creation time by replacing the fixture's timestamp, so it is the
		// newer document the filter keeps.
		String docs = stableEntry(1, PID, "2.999.1.7.1", null) + stableEntry(2, PID, "2.999.1.7.2", null).replace("20240115103000", "20240301080000");
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// GetAssociations, else FindDocuments
			byte[] b = queryAnswer(rq.contains("a7ae438b-4bc2-4642-93e9-be891f7bb155") ? assocs : docs).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/filter", contentType(SQ),
				request(SQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

		assertEquals(r.toString(), 200, r.status);
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		// Exactly two registry calls: the document query and one association query.
		assertEquals(2, got.size());
		// The association query names only NEW, so the older document is dropped before
		// associations are fetched.
		assertTrue(got.get(1).text(), !got.get(1).text().contains(OLD) && got.get(1).text().contains(NEW));
		assertTrue(r.body, r.body.contains("id=\"" + NEW + "\""));
		assertFalse(r.body, r.body.contains("id=\"" + OLD + "\""));
		return r.body;
	}
}
