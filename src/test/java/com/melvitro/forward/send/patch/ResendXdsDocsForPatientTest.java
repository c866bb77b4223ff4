/*
 * Drives one document re-send order end to end through a fully started archive. It then checks, by
 * the HTTP requests a loopback server records, that the registry is queried, the document
 * retrieved and then provided to the target. setUp first writes an assertion issuer keystore and
 * points the XUA configuration at it. It then starts the loopback XDS endpoints, and only after
 * that configures and starts the device, because their URLs need the chosen port. tearDown undoes
 * all three steps even if stopping the device fails.
 */
package com.melvitro.forward.send.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.start.ArchiveTestDevice;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.log.base.Action;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A document re-send order (PATCH_RESEND_XDS_DOCS, as CreateResendOrdersPatch makes them) processed
 * by the started archive's forward queue: the patient's documents are queried in the registry of
 * the resend adapter (GetAll), retrieved from the repository (its RemoteRepUrl) and provided to the
 * adapter's XDS source repository; registry and repositories answer on loopback.
 */
public class ResendXdsDocsForPatientTest {

	private static final String GEN = "cn=TMEDConfig,ou=configurations,o=spirit";
	/**
	 * The patient ID of the order and of both registry objects. Inside XML its & must be written
	 * as &amp;, as the builders below do.
	 */
	private static final String PID = "XA1^^^&1.2.3.4.99&ISO";
	private static final String SOAP12 = "application/soap+xml; charset=UTF-8";
	/**
	 * Must be the same in the multipart Content-Type header and in the body delimiters of
	 * retrieveAnswer, or the reply cannot be split into its parts.
	 */
	private static final String BOUNDARY = "MIMEBoundary_resend_test";

	private ArchiveTestDevice device;
	private File xuaCfg;
	private HttpServer xds;
	/**
	 * Handler threads of the HTTP server append while the test thread reads, hence a copy-on-write
	 * list. Each entry is "who|request body", in order of arrival.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// the issuer of the adapter's identity assertions (dummy tokens)
		File dir = Files.createTempDirectory("xua").toFile();
		// The self-signed certificate is valid from one minute before now to one hour after (60000
		// and 3600000 ms), a window that covers the test run.
		KeyPair keys = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate cert = new X509CertificateCreator().generateSelfSignedCertificate("CN=archive-sts", new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), keys);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Key entry and store share the password the properties file names. The store file name
		// matches its issuer_keystore value, given as a relative name, and the file is written
		// beside the properties file.
		ks.setKeyEntry("issuer", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(new File(dir, "issuer.p12"))) {
			ks.store(out, "secret".toCharArray());
		}
		xuaCfg = new File(dir, "ServerXUAConfiguration.properties");
		Files.write(xuaCfg.toPath(), "issue_uri=urn:archive:sts\nissuer_keystore=issuer.p12\nissuer_keystore_password=secret\n".getBytes("UTF-8"));
		// The property is set before reloadConfiguration, which the test relies on to read this
		// file; tearDown clears it again.
		System.setProperty(ServerXUAConfiguration.PROPERTY, xuaCfg.getAbsolutePath());
		ServerXUAConfiguration.getInstance().reloadConfiguration();
		// Port 0 lets the system pick a free port; base reads it back below, so the test needs no
		// fixed port.
		xds = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The stored query answer holds a submission set, one document entry and a HasMember
		// association. Its sourceObject is the set (…02) and its targetObject the entry (…01), the
		// ids that submissionSet and documentEntry use.
		xds.createContext("/registry", ex -> answer(ex, "registry", SOAP12, envelope("urn:ihe:iti:2007:RegistryStoredQueryResponse",
				"<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'><rim:RegistryObjectList>" + submissionSet() + documentEntry()
						+ "<rim:Association associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000003'"
						+ " sourceObject='urn:uuid:aaaaaaaa-0000-0000-0000-000000000002' targetObject='urn:uuid:aaaaaaaa-0000-0000-0000-000000000001'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'><rim:Slot name='SubmissionSetStatus'><rim:ValueList>"
						+ "<rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
						+ "</rim:RegistryObjectList></query:AdhocQueryResponse>")));
		// The retrieve answer is XOP multipart. start names the root part's Content-ID, and type
		// and start-info describe the SOAP part, matching what retrieveAnswer writes.
		xds.createContext("/repository", ex -> answer(ex, "repository", "multipart/related; boundary=" + BOUNDARY
				+ "; type=\"application/xop+xml\"; start=\"<root@resend.test>\"; start-info=\"application/soap+xml\"", retrieveAnswer()));
		// /target serves as the adapter's XDS source (the REP_XdsSource url below) and only
		// confirms the provide-and-register with Success.
		xds.createContext("/target", ex -> answer(ex, "target", SOAP12, envelope("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse",
				"<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>")));
		xds.start();
		String base = "http://127.0.0.1:" + xds.getAddress().getPort();
		// Queries go to /registry (REG), provide-and-register to /target (REP) and retrieves to
		// RemoteRepUrl /repository, so each request is recorded under its own label.
		device = new ArchiveTestDevice().codeMap("global", "REG_XdsConsumer", "url", base + "/registry")
				.codeMap("global", "REP_XdsSource", "url", base + "/target", "sourceId", "1.2.3.4.7")
				.add("dn: " + GEN + "\nobjectClass: top\nobjectClass: cfgConfiguration\ncn: TMEDConfig\n")
				.addNode(GEN, "Spirit-EHR-Adapter").addNode("ou=Spirit-EHR-Adapter," + GEN, "Spirit-Resend-Adapter")
				.addEntry("ou=Spirit-Resend-Adapter,ou=Spirit-EHR-Adapter," + GEN, "0", "Spirit-EHR-AdapterNameResend=RESEND", "SndAppName=SPIRIT",
						"SndFacility=ARCHIVE", "XdsConsumer=REG", "XdsSource=REP", "RemoteRepUrl=" + base + "/repository", "ThreadGrXDS=RESEND_XDS",
						"UsedRetryMarker=55555555", "DummyTokenUsr=resend", "DummyTokenOrg=Archive", "DummyTokenOrgID=1.2.3.4.7",
						"DummyTokenRole=ASSISTANT", "DummyTokenLiveTime=60", "DummyTokenAudiences=urn:test:registry");
		// start(), not startConfigOnly(), so that the forward queue runs and can process and
		// remove the order.
		device.start();
	}

	@After
	public void tearDown() throws Exception {
		// Each cleanup step sits in finally, so the HTTP server, the system property and the temp
		// directory are released even when device.stop throws.
		try {
			device.stop();
		} finally {
			xds.stop(0);
			System.clearProperty(ServerXUAConfiguration.PROPERTY);
			ArchiveTestDevice.delete(xuaCfg.getParentFile().toPath());
		}
	}

	@Test
	public void documentsResent() throws Exception {
		ForwardDto dto = ForwardDto.createFreshInstance();
		// Group, type, patient ID and adapter name are set as CreateResendOrdersPatch writes them;
		// the group is the adapter's ThreadGrXDS, the one notified below.
		dto.setForwardGroup("RESEND_XDS");
		dto.setForwardType("PATCH_RESEND_XDS_DOCS");
		dto.setPatUid(PID);
		dto.setServiceCfgName("RESEND");
		ArrayList<ForwardDto> l = new ArrayList<ForwardDto>();
		l.add(dto);
		StoreForwardManag.insertOrders(l, new ArchiveLogMessage(new Action("TEST"), "resend order"));
		ForwardManag.getInstance().notify("RESEND_XDS");
		// The device waits until the count is 0; an empty PFW means the order was processed and
		// removed.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW", "0"));
		// Exactly three calls, in this order: query, retrieve, provide. A repeated call would
		// change the count.
		assertEquals(3, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("registry|") && requests.get(0).contains("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3"));
		// The retrieve asks for 1.2.3.4.99.5, the document unique ID that documentEntry gives the
		// entry.
		assertTrue(requests.get(1), requests.get(1).startsWith("repository|") && requests.get(1).contains("1.2.3.4.99.5"));
		String pnr = requests.get(2);
		assertTrue(pnr, pnr.startsWith("target|") && pnr.contains("ProvideAndRegisterDocumentSetRequest"));
		// The provided set carries that ID and the text of the second MIME part of retrieveAnswer,
		// so the document body itself was passed on.
		assertTrue(pnr, pnr.contains("1.2.3.4.99.5") && pnr.contains("resent document text"));
	}

	private void answer(HttpExchange ex, String who, String contentType, String body) throws java.io.IOException {
		// The request is recorded before the reply is sent, so it is on the list by the time the
		// archive gets its answer.
		requests.add(who + "|" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", contentType);
		// The fixed length is b.length, the count of UTF-8 bytes, not of characters in the string.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Wraps a body in a SOAP 1.2 envelope with a WS-Addressing Action header that names the
	 * response action.
	 */
	private static String envelope(String action, String body) {
		return "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
				+ "<env:Header><wsa:Action>" + action + "</wsa:Action></env:Header><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	/**
	 * Values go in unescaped, so callers must pass text that is already valid XML, such as &amp;
	 * in patient IDs.
	 */
	private static String slot(String name, String value) {
		return "<rim:Slot name='" + name + "'><rim:ValueList><rim:Value>" + value + "</rim:Value></rim:ValueList></rim:Slot>";
	}

	/**
	 * code serves both as nodeRepresentation and as the display name; codingScheme goes into its
	 * slot.
	 */
	private static String classification(String scheme, String object, String id, String code, String codingScheme) {
		return "<rim:Classification classificationScheme='" + scheme + "' classifiedObject='" + object + "' id='" + id + "' nodeRepresentation='" + code + "'>"
				+ slot("codingScheme", codingScheme) + "<rim:Name><rim:LocalizedString value='" + code + "'/></rim:Name></rim:Classification>";
	}

	/**
	 * The set's id …02 is the association's sourceObject. Its identifiers are the patient ID,
	 * 1.2.3.4.99.6 and 1.2.3.4.7, the last the same value as the REP sourceId and DummyTokenOrgID.
	 */
	private static String submissionSet() {
		String id = "urn:uuid:aaaaaaaa-0000-0000-0000-000000000002";
		return "<rim:RegistryPackage id='" + id + "' status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>" + slot("submissionTime", "20240115103000")
				+ "<rim:Classification classificationScheme='urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d' classifiedObject='" + id
				+ "' id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000021' nodeRepresentation=''>" + slot("authorPerson", "^Arzt^Eva")
				+ slot("authorInstitution", "Klinikum Test") + "</rim:Classification>"
				+ classification("urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000022", "11490-0", "2.16.840.1.113883.6.1")
				+ "<rim:Classification classifiedObject='" + id + "' classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000023'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000024' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446'"
				+ " registryObject='" + id + "' value='" + PID.replace("&", "&amp;") + "'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000025' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8'"
				+ " registryObject='" + id + "' value='1.2.3.4.99.6'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000026' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832'"
				+ " registryObject='" + id + "' value='1.2.3.4.7'/></rim:RegistryPackage>";
	}

	/**
	 * The entry's id …01 is the association's target. Its repositoryUniqueId 1.2.3.4.98 and unique
	 * ID 1.2.3.4.99.5 are the ones retrieveAnswer returns, and its text/plain matches the type of
	 * the attachment.
	 */
	private static String documentEntry() {
		String id = "urn:uuid:aaaaaaaa-0000-0000-0000-000000000001";
		return "<rim:ExtrinsicObject id='" + id + "' mimeType='text/plain' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>" + slot("creationTime", "20240115103000") + slot("languageCode", "de-AT")
				+ slot("repositoryUniqueId", "1.2.3.4.98") + slot("sourcePatientId", "A1^^^&amp;1.2.3.4.1&amp;ISO")
				+ "<rim:Classification classificationScheme='urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d' classifiedObject='" + id
				+ "' id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000011' nodeRepresentation=''>" + slot("authorPerson", "^Arzt^Eva")
				+ slot("authorInstitution", "Klinikum Test") + "</rim:Classification>"
				+ classification("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000012", "11490-0", "2.16.840.1.113883.6.1")
				+ classification("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000013", "N", "2.16.840.1.113883.5.25")
				+ classification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000014", "urn:ihe:iti:xds:2017:mimeTypeSufficient", "1.3.6.1.4.1.19376.1.2.3")
				+ classification("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000015", "Hospital Unit", "2.16.840.1.113883.5.11")
				+ classification("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000016", "General Medicine", "2.16.840.1.113883.6.96")
				+ classification("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", id, "urn:uuid:aaaaaaaa-0000-0000-0000-000000000017", "11490-0", "2.16.840.1.113883.6.1")
				+ "<rim:ExternalIdentifier id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000018' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'"
				+ " registryObject='" + id + "' value='" + PID.replace("&", "&amp;") + "'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:aaaaaaaa-0000-0000-0000-000000000019' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'"
				+ " registryObject='" + id + "' value='1.2.3.4.99.5'/></rim:ExtrinsicObject>";
	}

	private static String retrieveAnswer() {
		String soap = envelope("urn:ihe:iti:2007:RetrieveDocumentSetResponse",
				"<xds:RetrieveDocumentSetResponse xmlns:xds='urn:ihe:iti:xds-b:2007'><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
						+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/><xds:DocumentResponse>"
						+ "<xds:RepositoryUniqueId>1.2.3.4.98</xds:RepositoryUniqueId><xds:DocumentUniqueId>1.2.3.4.99.5</xds:DocumentUniqueId>"
						+ "<xds:mimeType>text/plain</xds:mimeType><xds:Document><xop:Include xmlns:xop='http://www.w3.org/2004/08/xop/include' href='cid:doc@resend.test'/>"
						+ "</xds:Document></xds:DocumentResponse></xds:RetrieveDocumentSetResponse>");
		// Parts are separated by CRLF lines of --BOUNDARY, each header block ends with an empty
		// line, and the closing delimiter adds a trailing --.
		return "--" + BOUNDARY + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\nContent-ID: <root@resend.test>\r\n\r\n" + soap
				+ "\r\n--" + BOUNDARY + "\r\nContent-Type: text/plain\r\nContent-ID: <doc@resend.test>\r\n\r\nresent document text\r\n--" + BOUNDARY + "--\r\n";
	}
}
