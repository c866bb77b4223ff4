/*
 * Checks the registry service at /EldaZo/registry for two actions besides stored queries: a
 * Register Document Set-b and a DSUB Unsubscribe. The peer is cleared before and after each test.
 * Each test registers the registry's answer at /registry and posts one request. It then checks the
 * reply's action and status, and that exactly one request, carrying the original action, was
 * forwarded.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The XDS registry proxy of the running proxy (/EldaZo/registry): a Register Document Set-b
 * (ITI-42) runs through the service's handler chain and is forwarded to the registry at
 * $PEER_URL/registry, whose answer reaches the caller with the register response action; a DSUB
 * Unsubscribe (the SubscriptionManager action the service lists) is forwarded the same way.
 */
public class SXRegProxyServiceRegisterTest
{
	/**
	 * The response action is this action with Response appended; both the canned answer and the
	 * assertion build it that way.
	 */
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";

	private ProxyTestServer p;

	@Before
	public void peer()
	{
		p = ProxyTestServer.get();
		p.peer().clear();
	}

	@After
	public void clear()
	{
		p.peer().clear();
	}

	/**
	 * Builds the register body. Its registry object list holds one stable document entry from
	 * stableEntry and a submission set package with id ss, with its submission time and three
	 * external identifiers. It also holds the classification that marks the package and a
	 * HasMember association from the package.
	 */
	private static String submitObjects()
	{
		// ss links the package, its external identifiers, its classification and the association,
		// so every one of them repeats this id.
		String ss = "urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000001";
		// The external identifier values are written single-quoted; PID goes through xml before it
		// lands in such an attribute.
		return "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ stableEntry(1, PID, "2.999.1.7.1001", null)
				+ "<rim:RegistryPackage id='" + ss + "'>"
				+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240115103500</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:ExternalIdentifier id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000002' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' registryObject='" + ss
				+ "' value='2.999.1.7.2001'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000003' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' registryObject='" + ss
				+ "' value='2.999.7'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000004' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='" + ss
				+ "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
				+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + ss
				+ "' id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000005'/>"
				+ "<rim:Association associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000006' sourceObject='" + ss
				+ "' targetObject='urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000011'>"
				+ "<rim:Slot name='SubmissionSetStatus'><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>";
	}

	@Test
	public void registerForwardedAndAnswered() throws Exception
	{
		// The canned answer carries the register response action, which the reply is checked for
		// below.
		p.peer().answer("/registry", SOAP12, registryAnswer(REGISTER + "Response"));

		// No reply address is given, so the answer is expected on this connection with status 200.
		ProxyTestServer.Reply r = p.post("/EldaZo/registry", contentType(REGISTER), request(REGISTER, null, submitObjects()));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains(REGISTER + "Response"));
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(1, got.size());
		String fw = got.get(0).text();
		// The action must appear as element text in the forwarded request, between > and <.
		assertTrue(fw, fw.contains(">" + REGISTER + "<"));
		assertTrue(fw, fw.contains("SubmitObjectsRequest"));
		// The document entry's unique id must be forwarded.
		assertTrue(fw, fw.contains("value=\"2.999.1.7.1001\""));
		// The submission set's unique id, written with single quotes in submitObjects, must arrive
		// double-quoted, so the forwarded XML was re-serialized.
		assertTrue(fw, fw.contains("value=\"2.999.1.7.2001\""));
	}

	@Test
	public void unsubscribeForwarded() throws Exception
	{
		// A WS-Notification action, not an XDS one; the registry service must still forward it.
		String action = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest";
		p.peer().answer("/registry", SOAP12,
				XdsMessages.answer("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse", "<wsnt:UnsubscribeResponse xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'/>"));

		// An empty Unsubscribe element is enough, since only the action and the answer are
		// checked.
		ProxyTestServer.Reply r = p.post("/EldaZo/registry", contentType(action),
				request(action, null, "<wsnt:Unsubscribe xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'/>"));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("UnsubscribeResponse"));
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains(">" + action + "<"));
	}
}
