/*
 * Posts two register submissions with symbolic ids (Document01, SubmissionSet01, as01) to the
 * lifecycle service and inspects what the proxy forwards. The peer's /registry handler picks its
 * answer by request text: a SubmitObjectsRequest gets a register response, anything else gets a
 * query answer with the document of uniqueID 2.999.1.7.1. submit therefore expects exactly two
 * requests, the lookup first and the forwarded submission second, and returns the second. The peer
 * is cleared between the two rounds and after each test, since received() would otherwise also
 * hold the earlier round.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy service RegistryLifecycle (/EldaZo/registry/lifecycle, handlers XdsLifecycle
 * and XdsSubmitUUIDCreator): a document with symbolic ids is registered again under the uniqueID
 * of a document the registry already has; the proxy finds that document by the uniqueID event code
 * and sends the submission on with UUIDs, the event code, a replace association to the old
 * document and a new uniqueID.
 */
public class XdsLifecycleHandlersTest
{
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	private static final String OLD = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000071";

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void resubmittedDocumentReplacesTheOldOne() throws Exception
	{
		String fw = submit("", "2.999.1.7.1");
		// None of the quoted symbolic ids is left; the proxy replaced them all with UUIDs.
		assertFalse(fw, fw.contains("\"Document01\"") || fw.contains("\"SubmissionSet01\"") || fw.contains("\"as01\""));
		assertTrue(fw, fw.contains("AssociationType:RPLC") && fw.contains("targetObject=\"" + OLD + "\""));
		// In the first round the uniqueID 2.999.1.7.1 becomes an event code (nodeRepresentation)
		// and no longer appears as an identifier value, so the document went on with a different
		// uniqueID.
		assertTrue(fw, fw.contains("nodeRepresentation=\"2.999.1.7.1\""));
		assertFalse(fw, fw.contains("value=\"2.999.1.7.1\""));

		// a new version that names the old one by the event code and brings its own new uniqueID keeps it
		ProxyTestServer.get().peer().clear();
		// Second round: the submission already names 2.999.1.7.1 as its event code and brings
		// 2.999.1.7.2. It still replaces OLD, and 2.999.1.7.2 is kept, not replaced.
		fw = submit("<rim:Classification id='cl02' classifiedObject='Document01' classificationScheme='urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4' nodeRepresentation='2.999.1.7.1'>"
				+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.999.1.7.99</rim:Value></rim:ValueList></rim:Slot></rim:Classification>", "2.999.1.7.2");
		assertTrue(fw, fw.contains("AssociationType:RPLC") && fw.contains("targetObject=\"" + OLD + "\""));
		assertTrue(fw, fw.contains("value=\"2.999.1.7.2\""));
	}

	/** Registers Document01 with the given event code classification and uniqueID; returns what went on to the registry. */
	private static String submit(String eventCode, String uniqueId) throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Registered before posting so the single handler serves both the lookup and the forward.
		p.peer().answer("/registry", ex -> {
			String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = (rq.contains("SubmitObjectsRequest") ? registryAnswer(REGISTER + "Response") : queryAnswer(stableEntry(7, PID, "2.999.1.7.1", null)))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", SOAP12);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// Document01 carries the patient PID and the given uniqueID; eventCode is inserted as raw
		// markup, empty in the first round.
		String submission = "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ "<rim:ExtrinsicObject id='Document01' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'>"
				+ "<rim:Classification id='cl01' classifiedObject='Document01' classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a' nodeRepresentation='11490-0'/>"
				+ eventCode
				+ "<rim:ExternalIdentifier id='ei01' registryObject='Document01' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' value='" + xml(PID) + "'/>"
				+ "<rim:ExternalIdentifier id='ei02' registryObject='Document01' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' value='" + uniqueId + "'/>"
				+ "</rim:ExtrinsicObject><rim:RegistryPackage id='SubmissionSet01'/>"
				+ "<rim:Association id='as01' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='SubmissionSet01' targetObject='Document01'/>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>";

		ProxyTestServer.Reply r = p.post("/EldaZo/registry/lifecycle", contentType(REGISTER), request(REGISTER, null, submission));

		assertEquals(r.toString(), 200, r.status);
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(2, got.size());
		// the registry asked for the patient's document with the uniqueID as event code
		assertTrue(got.get(0).text(), got.get(0).text().contains("('2.999.1.7.1^^2.999.1.7.99')"));
		return got.get(1).text();
	}
}
