/*
 * Runs a registry stored query against an in-process HTTP server on loopback and parses the canned
 * answer with the proxy's parser. The handler set up before each test stores the SOAP request
 * body, so the test thread can inspect what was sent, and replies with RESPONSE. The test checks
 * the request contents first and the parsed document entry second. Each test gets a fresh server
 * on a free port, which is stopped right after the test.
 */
package com.lanbelor.proxy.parser.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.melvitro.dto.base.Log4jOutputListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The proxy's registry look-up (as ProxyXdsConsumer.queryDocs and XdsLifecycleHandler do it): a
 * FindDocuments stored query with an event code goes to a registry on loopback, and the answer is
 * read with the proxy's own parser (XdsQRspSubRqParser), including the creationTime date.
 */
public class XdsStoredQueryLoopbackTest
{
	/**
	 * The patient id in HL7 CX form. In the XML request and response its ampersands appear escaped
	 * as &amp;, and the parser turns them back into plain ampersands.
	 */
	private static final String PID = "4711^^^&1.2.3.4&ISO";

	private HttpServer registry;
	/**
	 * The server's handler thread sets this field and the test thread reads it after the query
	 * call returns, so it is volatile.
	 */
	private volatile String request;

	/**
	 * One approved document entry. Its external identifiers carry the patient id and the unique
	 * id, and it has a creationTime slot. It has a single classification whose nodeRepresentation
	 * and codingScheme match the event code that the test queries for.
	 */
	private static final String RESPONSE = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
			+ "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>"
			+ "<rim:ExtrinsicObject id='urn:uuid:0a1b2c3d-0000-4000-8000-000000000001' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
			+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
			+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240115103000</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Slot name='repositoryUniqueId'><rim:ValueList><rim:Value>1.2.3.4.9</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Classification classificationScheme='urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4' classifiedObject='urn:uuid:0a1b2c3d-0000-4000-8000-000000000001'"
			+ " id='urn:uuid:0a1b2c3d-0000-4000-8000-000000000002' nodeRepresentation='1.2.3.4.77'>"
			+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>1.2.3.4.5</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
			+ "<rim:ExternalIdentifier id='urn:uuid:0a1b2c3d-0000-4000-8000-000000000003' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'"
			+ " registryObject='urn:uuid:0a1b2c3d-0000-4000-8000-000000000001' value='4711^^^&amp;1.2.3.4&amp;ISO'/>"
			+ "<rim:ExternalIdentifier id='urn:uuid:0a1b2c3d-0000-4000-8000-000000000004' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'"
			+ " registryObject='urn:uuid:0a1b2c3d-0000-4000-8000-000000000001' value='1.2.3.4.77'/>"
			+ "</rim:ExtrinsicObject></rim:RegistryObjectList></query:AdhocQueryResponse></env:Body></env:Envelope>";

	@Before
	public void startRegistry() throws Exception
	{
		// Port 0 binds any free loopback port, and a backlog of 0 leaves the system default.
		registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		registry.createContext("/XDS3/registry", exchange -> {
			request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] rsp = RESPONSE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			// The exact body length is sent as Content-Length, so writing the bytes and closing
			// the body stream completes the exchange.
			exchange.sendResponseHeaders(200, rsp.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(rsp);
			}
		});
		registry.start();
	}

	@After
	public void stopRegistry()
	{
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		registry.stop(0);
	}

	@Test
	public void findDocumentsByEventCodeAndReadWithProxyParser() throws Exception
	{
		// The URL is built from the port the server actually bound, so it always matches the
		// running registry.
		String url = "http://127.0.0.1:" + registry.getAddress().getPort() + "/XDS3/registry";
		XdsStoredQuery sq = new XdsStoredQuery();
		sq.setSoapEndpoint(new XdsB12Endpoint(url, null));
		// One code, given as value then scheme and combined with "or". In the request it appears
		// as ('1.2.3.4.77^^1.2.3.4.5'), with code and scheme joined by ^^.
		CodeQueryParameter eventCodes = new CodeQueryParameter(new CodeSchema[] { new CodeSchema("1.2.3.4.77", "1.2.3.4.5") }, "or");
		// Of the many parameters only the patient id, the event codes and the Approved status are
		// given. The SOAP answer comes back unparsed so that the proxy's own parser can read it.
		SOAPMessage soap = sq.getDocumentsForPatientUnparsed(new XdsAuditParameter("ProxyXdsConsumer", null, null, null), PID, null, null, null, null, null,
				null, null, eventCodes, null, null, null, new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }, null, null, null);

		// The request must name the stored query action and carry the query id. It must also quote
		// the patient id with escaped ampersands and list the event code in its slot.
		assertTrue(request, request.contains("urn:ihe:iti:2007:RegistryStoredQuery"));
		assertTrue(request, request.contains("id=\"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d\""));
		assertTrue(request, request.contains("'4711^^^&amp;1.2.3.4&amp;ISO'"));
		assertTrue(request, request.contains("<rim:Slot name=\"$XDSDocumentEntryEventCodeList\"><rim:ValueList><rim:Value>('1.2.3.4.77^^1.2.3.4.5')</rim:Value>"));

		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(soap.getSOAPBody());
		// The parse runs first and logs through log4j; getDocs then reads its result.
		parser.preParseQueryOrRegister(new Log4jOutputListener(Logger.getLogger(XdsStoredQueryLoopbackTest.class)));
		XdsDocs docs = parser.getDocs();
		assertEquals(1, docs.size());
		XdsDoc doc = docs.get(0);
		assertEquals("1.2.3.4.77", XdsDoc.T_UniqueID.getXValue(doc).value());
		assertEquals("4711^^^&1.2.3.4&ISO", XdsDoc.T_PatId.getXValue(doc).value());
		Date created = XdsDoc.T_CreationTime.getXValue(doc).value();
		assertNotNull(created);
		// The fourteen-digit creationTime is expected to be read as UTC. A UTC calendar is cleared
		// so that its milliseconds are zero too, which gives the exact Date to compare.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2024, Calendar.JANUARY, 15, 10, 30, 0);
		assertEquals(c.getTime(), created);
	}
}
