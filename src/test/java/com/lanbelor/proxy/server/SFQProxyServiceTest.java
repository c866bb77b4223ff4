/*
 * replay builds a SOAP 1.2 processFQEntryRQ with SAAJ, attaches the REGISTER envelope as a part
 * with content ID SoapMessageAsAttachment, and posts the resulting multipart bytes to
 * /EldaZo/FQService. The first test points the destination at the peer, which answers with a
 * Success RegistryResponse, and checks the SUCCESS status and the message that was delivered. The
 * second test points it at a loopback port that nothing listens on, so delivery fails and the
 * status is FAILED, with the handler's name in the message.
 */
package com.lanbelor.proxy.server;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

/**
 * The forward-queue replay service (/EldaZo/FQService, action processFQEntryRQ, LDIF
 * Proxy-Service-FQ): the SOAP message attached to the request (here an XDS register) runs through
 * the proxy to the request's destination; the caller gets processFQEntryRSP with status SUCCESS
 * when the destination's answer is a success, FAILED when the destination can't be reached.
 */
public class SFQProxyServiceTest
{
	/**
	 * The message to replay, with an empty SubmitObjectsRequest; its Action is checked again when
	 * it reaches the destination.
	 */
	static final String REGISTER = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><env:Header>"
			+ "<wsa:Action env:mustUnderstand=\"1\">urn:ihe:iti:2007:RegisterDocumentSet-b</wsa:Action><wsa:MessageID>urn:uuid:0f1e2d3c-4b5a-4697-8877-665544332211</wsa:MessageID>"
			+ "<wsa:To env:mustUnderstand=\"1\">http://127.0.0.1/registry</wsa:To></env:Header><env:Body>"
			+ "<lcm:SubmitObjectsRequest xmlns:lcm=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
			+ "<rim:RegistryObjectList/></lcm:SubmitObjectsRequest></env:Body></env:Envelope>";

	/** processFQEntryRQ (SOAP 1.2) with the message to replay as its one attachment */
	static ProxyTestServer.Reply replay(ProxyTestServer p, String destination) throws Exception
	{
		// SAAJ parses the literal envelope; type, fqHandler, destination, group and status travel
		// as attributes of processFQEntryRQ.
		SOAPMessage m = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(new MimeHeaders(), new ByteArrayInputStream((
				"<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><env:Header>"
						+ "<wsa:Action env:mustUnderstand=\"1\">com:spirit:proxy:FQService:processFQEntryRQ</wsa:Action>"
						+ "<wsa:MessageID>urn:uuid:aa11bb22-cc33-4d44-8e55-ff6677889900</wsa:MessageID></env:Header><env:Body>"
						+ "<fq:processFQEntryRQ xmlns:fq=\"com:spirit:proxy:FQService\" type=\"urn:ihe:iti:2007:RegisterDocumentSet-b\" fqHandler=\"XdsSubmitFqHandler\""
						+ " destination=\"" + destination + "\" group=\"XdsSubmit\" status=\"CREATED\"/></env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8)));
		AttachmentPart a = m.createAttachmentPart(REGISTER.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
		// The angle brackets are part of the MIME Content-ID value.
		a.setContentId("<SoapMessageAsAttachment>");
		m.addAttachmentPart(a);
		// saveChanges must come before writeTo and before reading the MIME headers, because it
		// fixes the multipart Content-Type and its boundary.
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		// The SAAJ Content-Type carries the multipart boundary; the SOAP 1.2 action is appended to
		// it as an action parameter, with no SOAPAction header.
		return p.call("POST", "/EldaZo/FQService", m.getMimeHeaders().getHeader("Content-Type")[0] + "; action=\"com:spirit:proxy:FQService:processFQEntryRQ\"",
				out.toByteArray());
	}

	@Test
	public void attachedMessageIsDeliveredAndAnsweredSuccess() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/fqdestination", "application/soap+xml; charset=utf-8", "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
				+ "<rs:RegistryResponse xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"/></env:Body></env:Envelope>");
		int before = p.peer().received("/fqdestination").size();

		ProxyTestServer.Reply r = replay(p, p.peer().url() + "/fqdestination");

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "SUCCESS", xpath(r.body, "//*[local-name()='processFQEntryRSP']/@status"));
		assertEquals(before + 1, p.peer().received("/fqdestination").size());
		String delivered = p.peer().received("/fqdestination").get(before).text();
		// Matched by local-name, so any namespace prefix in the delivered message passes.
		assertEquals(delivered, "urn:ihe:iti:2007:RegisterDocumentSet-b", xpath(delivered, "//*[local-name()='Header']/*[local-name()='Action']"));
		assertTrue(delivered, delivered.contains("SubmitObjectsRequest"));
	}

	@Test
	public void destinationDownIsAnsweredFailed() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		int port;
		// Port 0 gets a free port; the socket closes at the end of the try block, leaving a port
		// that nothing listens on.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}

		ProxyTestServer.Reply r = replay(p, "http://127.0.0.1:" + port + "/down");

		assertEquals(r.body, "FAILED", xpath(r.body, "//*[local-name()='processFQEntryRSP']/@status"));
		assertTrue(r.body, xpath(r.body, "//*[local-name()='processFQEntryRSP']/@message").contains("XdsSubmitFqHandler"));
	}
}
