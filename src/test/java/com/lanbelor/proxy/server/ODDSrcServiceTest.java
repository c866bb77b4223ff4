package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The on-demand document source servlet of the running proxy (/EldaZo/ODDSrc): for a patient of
 * the XDS domain, the handler OnDemandSrc makes an on-demand document entry with the metadata of
 * OnDemandSrc_Metadata and the patient data of the request, and registers it at the registry
 * (ITI-61 RegisterOnDemandDocumentEntry, here the RegURL of the request).
 */
public class ODDSrcServiceTest
{
	@After
	public void clear()
	{
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void onDemandEntryRegistered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		p.peer().answer("/registry", SOAP12, registryAnswer("urn:ihe:iti:2010:RegisterOnDemandDocumentEntryResponse"));

		ProxyTestServer.Reply r = p.get("/EldaZo/ODDSrc?ODD_Handler=OnDemandSrc&PatID=" + URLEncoder.encode("4711^^^|2.999.1.1|ISO", "UTF-8") + "&SrcPatID="
				+ URLEncoder.encode("L-17^^^|2.999.9.9|ISO", "UTF-8") + "&FamilyName=Muster&GivenName=Max&BDate=19700101&RegURL="
				+ URLEncoder.encode(p.peer().url() + "/registry", "UTF-8"));

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ODDSrcService.SUCCESS"));
		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(1, got.size());
		String rq = got.get(0).text();
		assertTrue(rq, rq.contains(">urn:ihe:iti:2010:RegisterOnDemandDocumentEntry<"));
		// an on-demand entry (objectType) in the repository of OnDemandSrc, unique ID below rootForODDUIDs
		assertTrue(rq, rq.contains("objectType=\"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248\""));
		assertTrue(rq, rq.contains("<rim:Value>2.999.1.4</rim:Value>"));
		assertTrue(rq, rq.matches("(?s).*identificationScheme=\"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab\"[^>]*value=\"2\\.999\\.1\\.8\\.\\d+\\.\\d+\".*"));
		assertTrue(rq, rq.contains("value=\"4711^^^&amp;2.999.1.1&amp;ISO\""));
		assertTrue(rq, rq.contains("<rim:Value>PID-5|Muster^Max</rim:Value>"));
		assertTrue(rq, rq.contains("<rim:Value>L-17^^^&amp;2.999.9.9&amp;ISO</rim:Value>"));
		assertTrue(rq, rq.contains("nodeRepresentation=\"60591-5\""));
	}

	@Test
	public void otherRegistryRefused() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		p.peer().answer("/other/registry", SOAP12, registryAnswer("urn:ihe:iti:2010:RegisterOnDemandDocumentEntryResponse"));

		ProxyTestServer.Reply r = p.get("/EldaZo/ODDSrc?ODD_Handler=OnDemandSrc&PatID=" + URLEncoder.encode("4711^^^|2.999.1.1|ISO", "UTF-8") + "&SrcPatID="
				+ URLEncoder.encode("L-17^^^|2.999.9.9|ISO", "UTF-8") + "&RegURL=" + URLEncoder.encode(p.peer().url() + "/other/registry", "UTF-8"));

		assertFalse(r.body, r.body.contains("ODDSrcService.SUCCESS"));
		assertEquals(0, p.peer().received("/other/registry").size());
	}
}
