/*
 * Runs SoapClient against a real HTTP server on loopback. The test builds a SOAP 1.2 request with
 * a WS-Addressing header and posts it to an echo context. The handler parses the request, answers
 * with the body text and relates the answer to the request's MessageID, and records the
 * Content-Type it was sent. The test then checks that Content-Type, the HTTP status, the SOAP
 * version of the answer, its body and its addressing headers.
 */
package com.lanbelor.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

/**
 * SoapClient posts a SOAP 1.2 message with WS-Addressing to a loopback HTTP endpoint and reads
 * the endpoint's SOAP 1.2 answer.
 */
public class SoapClientTest
{
	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	@Test
	public void postsSoap12AndReadsAnswer() throws Exception
	{
		// The one-element array carries the header seen by the handler out of the lambda, which
		// may only capture effectively final variables.
		final String[] seenContentType = new String[1];
		// Port 0 binds a free port on loopback, and the URL below reads it back from the server's
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			try
			{
				seenContentType[0] = exchange.getRequestHeaders().getFirst("Content-Type");
				MimeHeaders headers = new MimeHeaders();
				// The request's Content-Type is passed on as a MIME header so that the dynamic
				// message factory can pick the SOAP version from it.
				headers.addHeader("Content-Type", seenContentType[0]);
				SOAPMessage rq = SoapMessageCreator.getMessageFactory(SOAPConstants.DYNAMIC_SOAP_PROTOCOL)
						.createMessage(headers, new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				String msgId = rq.getSOAPHeader().getElementsByTagNameNS(WSA, "MessageID").item(0).getTextContent();
				// The request's MessageID is given to the answer's parameters, and the test later
				// expects it back in RelatesTo. The answer's body echoes the request body's text.
				SOAPMessage rsp = new SoapMessageCreator().createSoap(
						new SoapParameter(new SoapEndpoint(WSA + "/anonymous", SOAPConstants.SOAP_1_2_PROTOCOL), "urn:test:EchoResponse", null, msgId, null, null),
						xml("<t:EchoResponse xmlns:t='urn:test'>" + rq.getSOAPBody().getTextContent() + "</t:EchoResponse>"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				rsp.writeTo(out);
				// The answer is written to a buffer first, so its length is known when
				// sendResponseHeaders is called.
				exchange.getResponseHeaders().add("Content-Type", rsp.getMimeHeaders().getHeader("Content-Type")[0]);
				exchange.sendResponseHeaders(200, out.size());
				try (OutputStream os = exchange.getResponseBody())
				{
					out.writeTo(os);
				}
			}
			catch (Exception e)
			{
				// Any failure becomes a 500 answer with the exception text in the body, so the
				// client gets a reply and the request does not hang.
				byte[] b = e.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, b.length);
				exchange.getResponseBody().write(b);
				exchange.close();
			}
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			SOAPMessage rq = new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint(url, SOAPConstants.SOAP_1_2_PROTOCOL), "urn:test:Echo"),
					xml("<t:Echo xmlns:t='urn:test'>hello</t:Echo>"));
			String rqId = rq.getSOAPHeader().getElementsByTagNameNS(WSA, "MessageID").item(0).getTextContent();

			SoapClient client = new SoapClient("SoapClientTest");
			client.setConnectionTimeout(5000);
			client.setReadTimeout(5000);
			// Both timeouts are 5000 ms, so a handler that never answers makes the test fail
			// instead of hang.
			MSoapRsp rsp = client.mRequest(rq, new URL(url), null, null);

			// SOAP 1.2 carries the action in the media type, so the header must be
			// application/soap+xml with an action parameter of urn:test:Echo.
			assertTrue(seenContentType[0], seenContentType[0].startsWith("application/soap+xml") && seenContentType[0].contains("action=\"urn:test:Echo\""));
			assertEquals(200, rsp.getUsedHttpSoapConnection().getResponseCode());
			SOAPMessage answer = rsp.getSoapMsg();
			assertEquals(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE, answer.getSOAPPart().getEnvelope().getNamespaceURI());
			assertEquals("hello", answer.getSOAPBody().getTextContent());
			assertEquals(rqId, answer.getSOAPHeader().getElementsByTagNameNS(WSA, "RelatesTo").item(0).getTextContent());
			assertEquals("urn:test:EchoResponse", answer.getSOAPHeader().getElementsByTagNameNS(WSA, "Action").item(0).getTextContent());
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * The parser is namespace aware, so the prefixed elements keep their namespace in the DOM.
	 */
	private static Document xml(String s) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}
}
