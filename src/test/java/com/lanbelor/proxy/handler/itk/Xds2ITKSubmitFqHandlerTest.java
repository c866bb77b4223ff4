/*
 * Posts a ProvideAndRegisterDocumentSet-b request to the proxy's ITK path and checks that the
 * caller gets a 200 reply with OK right away. It then polls the loopback peer until one more
 * message has arrived at /itk. That message must carry the SendCDADocument-v2-0 SOAPAction, the
 * matching profile id and the CDA's text. The peer's answer is registered before posting, so
 * delivery to /itk gets a SOAP reply.
 */
package com.lanbelor.proxy.handler.itk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.server.XdsMessages;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * XDS submissions sent on as ITK messages (/EldaZo/repository/itk, LDIF Proxy-Service-Repository
 * cn=70, Xds2ITKSubmitFqHandler): the CDA of a ProvideAndRegisterDocumentSet-b of class code
 * 11490-0 is queued as an ITK SendCDADocument-v2-0 (code map 11490-0_ITKService) and the caller is
 * answered at once; the forward queue inside the proxy delivers it to the ITK receiver on loopback.
 */
public class Xds2ITKSubmitFqHandlerTest
{
	/**
	 * DOC is the document's id, used by its ExtrinsicObject, its external identifiers and the
	 * xdsb:Document element; SUB is the submission set's package id.
	 */
	static final String DOC = "urn:uuid:5f0c1a2b-0000-4000-8000-0000000000d1", SUB = "urn:uuid:5f0c1a2b-0000-4000-8000-0000000000f1";

	static String externalId(String object, String scheme, String value)
	{
		// Each identifier gets a fresh random UUID as its id, so calling this several times in one
		// request gives no duplicate ids.
		return "<rim:ExternalIdentifier id='urn:uuid:" + java.util.UUID.randomUUID() + "' identificationScheme='" + scheme + "' registryObject='" + object + "' value='" + value + "'/>";
	}

	@Test
	public void cdaOfASubmissionIsDeliveredAsItkMessage() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/itk", "text/xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<itk:SimpleMessageResponse xmlns:itk=\"urn:nhs-itk:ns:201005\">OK</itk:SimpleMessageResponse></S:Body></S:Envelope>");
		// Counting first means messages left from earlier requests don't count, and the new one is
		// found at index before.
		int before = p.peer().received("/itk").size();
		// The ampersands are escaped as &amp; because the ID goes into XML attribute values.
		String pid = "4711^^^&amp;2.999.1.1&amp;ISO";
		// The CDA is base64-encoded to go inline into xdsb:Document; its text "Sent on by ITK." is
		// looked for in the delivered message.
		String cda = Base64.getEncoder().encodeToString(XdsMessages.cda("2.999.7.9.2", "10164-2", "Anamnese", "Sent on by ITK.").getBytes(StandardCharsets.UTF_8));
		// The document is classified with class code 11490-0 and has patient and unique-ID
		// identifiers; the package carries the same patient and is classified as the submission
		// set.
		String pnr = XdsMessages.request("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", null,
				"<xdsb:ProvideAndRegisterDocumentSetRequest xmlns:xdsb='urn:ihe:iti:xds-b:2007' xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0'"
				+ " xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><lcm:SubmitObjectsRequest><rim:RegistryObjectList>"
				+ "<rim:ExtrinsicObject id='" + DOC + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'>"
				+ "<rim:Classification id='urn:uuid:5f0c1a2b-0000-4000-8000-0000000000c2' classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a'"
				+ " classifiedObject='" + DOC + "' nodeRepresentation='11490-0'/>"
				+ externalId(DOC, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", pid) + externalId(DOC, "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", "2.999.7.9.2")
				+ "</rim:ExtrinsicObject><rim:RegistryPackage id='" + SUB + "'>" + externalId(SUB, "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", pid) + "</rim:RegistryPackage>"
				+ "<rim:Classification id='urn:uuid:5f0c1a2b-0000-4000-8000-0000000000c1' classifiedObject='" + SUB + "' classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'/>"
				+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest><xdsb:Document id='" + DOC + "'>" + cda + "</xdsb:Document></xdsb:ProvideAndRegisterDocumentSetRequest>");

		ProxyTestServer.Reply r = p.post("/EldaZo/repository/itk", XdsMessages.contentType("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"), pnr);

		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains(">OK<"));
		List<ProxyTestServer.Received> got = p.peer().received("/itk");
		// Delivery happens after the reply, so the peer is polled every 200 ms for up to 30 s; on
		// timeout the assertion below fails.
		for (long end = System.currentTimeMillis() + 30000; got.size() == before && System.currentTimeMillis() < end; got = p.peer().received("/itk"))
			Thread.sleep(200);
		// Exactly one new message: the submission must be delivered once, not repeated.
		assertEquals(before + 1, got.size());
		ProxyTestServer.Received itk = got.get(before);
		// The header value is compared with its enclosing double quotes.
		assertEquals("\"urn:nhs-itk:services:201005:SendCDADocument-v2-0\"", itk.header("SOAPAction"));
		assertTrue(itk.text(), itk.text().contains("profileid=\"urn:nhs-en:profile:SendCDADocument-v2-0\""));
		assertTrue(itk.text(), itk.text().contains("Sent on by ITK."));
	}
}
