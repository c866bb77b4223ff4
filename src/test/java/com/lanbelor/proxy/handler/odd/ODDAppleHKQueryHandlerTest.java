/*
 * Starts a test PIX manager that returns the patient's identifier in domain 2.999.7.1. It has the
 * registry peer answer both the on-demand registration and the stored query, then posts a
 * FindDocuments query to the Apple HealthKit path. The answer must hold the stored document and an
 * on-demand entry. The second registry request must register that entry with the device ID as
 * reference ID.
 */
package com.lanbelor.proxy.handler.odd;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.TestPixManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Apple HealthKit on-demand entry (/EldaZo/registry/applehk, code map AppleHKSrc,
 * ODDAppleHKQueryHandler): the PIX manager (HL7 v2, TestPixManager) knows the patient's Apple
 * device in domain 2.999.7.1, so the answer of the stored query gets an on-demand entry that was
 * registered at the registry with the device ID as reference ID.
 */
public class ODDAppleHKQueryHandlerTest
{
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";

	@Test
	public void onDemandEntryForAppleDevice() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// try-with-resources closes the PIX manager at the end; its identifier uses plain
		// ampersands because it is HL7 v2, not XML.
		try (TestPixManager pix = new TestPixManager(p, "HK-0815^^^&2.999.7.1&ISO"))
		{
			p.peer().clear();
			p.peer().answer("/registry", ex -> {
				String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Registration requests get a register response and all other requests a
				// one-document query answer.
				byte[] b = (rq.contains("RegisterOnDemandDocumentEntry") ? registryAnswer("urn:ihe:iti:2010:RegisterOnDemandDocumentEntryResponse")
						: queryAnswer(ODDXdsQGetAllRepositoryTest.document(1, "2.999.1.7.3101"))).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", SOAP12);
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});

			ProxyTestServer.Reply r = p.post("/EldaZo/registry/applehk", contentType(RSQ),
					request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

			assertEquals(r.toString(), 200, r.status);
			// The answer must hold both the stored document's unique ID and the on-demand
			// objectType.
			assertTrue(r.body, r.body.contains("2.999.1.7.3101") && r.body.contains("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248"));
			String register = p.peer().received("/registry").get(1).text();
			assertTrue(register, register.contains("RegisterOnDemandDocumentEntry") && register.contains("HK-0815^^^&amp;unknown&amp;ISO^appleDeviceID"));
		}
	}
}
