/*
 * Builds one document submission from the shared stableEntry fixture by rewriting its class code
 * and inserting extra slots. It posts the submission to the mapping service and checks the single
 * message the peer's /registry received. submission works by literal text replacement, so it
 * depends on stableEntry producing exactly the class code markup and the creationTime slot it
 * searches for. If either string differs, String.replace leaves the text unchanged and the
 * unmapped fixture is sent. clear() empties the peer after each test.
 */
package com.lanbelor.proxy.handler.xds;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy service RegistryMapping (/EldaZo/registry/mapping, handlers
 * XdsMetadataMapping and XdsMetadataManipulate): a registered document with the sender's class code
 * DISCH reaches the registry with the affinity domain's code 11490-0 (display and coding scheme of
 * global classCode), language code de-AT and without its sourcePatientInfo.
 */
public class XdsMetadataMappingHandlersTest
{
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";

	/** a submission of one document entry (n) with the given extra slots, class code DISCH of a local scheme */
	static String submission(int n, String slots)
	{
		String doc = stableEntry(n, PID, "2.999.1.7." + n, null)
				.replace("nodeRepresentation='11490-0'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1",
						"nodeRepresentation='DISCH'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.999.7.5")
				.replace("<rim:Slot name='creationTime'>", slots + "<rim:Slot name='creationTime'>");
		return "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
				+ doc + "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>";
	}

	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void classCodeMappedLanguageSetSourcePatientInfoRemoved() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/registry", SOAP12, registryAnswer(REGISTER + "Response"));

		// The sender gives language en and a sourcePatientInfo slot; the proxy must overwrite the
		// first with de-AT and drop the second.
		ProxyTestServer.Reply r = p.post("/EldaZo/registry/mapping", contentType(REGISTER), request(REGISTER, null, submission(1,
				"<rim:Slot name='languageCode'><rim:ValueList><rim:Value>en</rim:Value></rim:ValueList></rim:Slot>"
						+ "<rim:Slot name='sourcePatientInfo'><rim:ValueList><rim:Value>PID-5|Muster^Max</rim:Value></rim:ValueList></rim:Slot>")));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// Index 0 is the only message, because the peer answers a register response and the
		// service makes no lookup.
		String fw = p.peer().received("/registry").get(0).text();
		assertTrue(fw, fw.contains("nodeRepresentation=\"11490-0\""));
		assertTrue(fw, fw.contains("<rim:Value>2.16.840.1.113883.6.1</rim:Value>"));
		// The mapping replaces the code value and the scheme together, and no trace of the local
		// code remains.
		assertFalse(fw, fw.contains("DISCH"));
		assertTrue(fw, fw.contains("<rim:Value>de-AT</rim:Value>"));
		assertFalse(fw, fw.contains("sourcePatientInfo"));
	}
}
