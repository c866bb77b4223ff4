/*
 * Starts an embedded HTTP server on a loopback port as the XDS repository. It then configures a
 * test archive device so that images stored from a modality become a KOS, which is handed to an
 * adapter whose XDS source points at that server. The test stores two images of one series and
 * polls until the handler has recorded a request, then checks the metadata and decodes the
 * attached KOS. setUp must start the server before building the device, because the source URL
 * needs its port.
 */
package com.melvitro.archive.notification.xdsi.ebxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.start.ArchiveTestDevice;
import com.melvitro.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Images C-STOREd to the started archive whose AE makes a KOS of them (Notification/DcmImgToKos,
 * Forward/DcmImg-to-KOS) and publishes it through the adapter of a KOS-to-submission-set rule: the
 * repository of the adapter's XDS source (loopback) receives a Provide and Register with the KOS
 * as application/dicom document and its XDS-I metadata.
 */
public class XdsIebXMLNotificationTest {

	/**
	 * DNs of the device, its AE and the general configuration node under which the adapter and
	 * forward entries are added.
	 */
	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static final String AE = "cn=SPIRIT_ARCHIVE,cn=SpiritArchive,ou=networkAEConfigurations,o=spirit";
	private static final String GEN = "cn=TMEDConfig,ou=configurations,o=spirit";
	/**
	 * Study UID shared by both images; the series and instance UIDs are built from it.
	 */
	private static final String STY = "1.2.826.0.1.3680043.2.1125.71";

	private ArchiveTestDevice device;
	private HttpServer repository;
	/**
	 * The server's handler thread fills this list and the test thread reads it. Each entry is
	 * {SOAP part, DICOM part or null}.
	 */
	private final List<String[]> requests = new CopyOnWriteArrayList<String[]>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the source
		// URL.
		repository = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		repository.createContext("/repository", this::answer);
		repository.start();
		// REP_XdsSource gives the source REP its URL and the sourceId that the metadata later
		// shows. The pieces link by name: the AE's DcmImgToKos entry uses KOS and KOS_XDS, KOS_XDS
		// uses adapter KOS_ADAPTER, and that adapter uses XdsSource=REP. IDDomainInfo holds an
		// entry for the issuer 1.2.3.4.99 set on the images.
		device = new ArchiveTestDevice().codeMap("global", "REP_XdsSource", "url", "http://127.0.0.1:" + repository.getAddress().getPort() + "/repository",
				"sourceId", "1.2.3.4.7")
				.codeMap("global", "IDDomainInfo", "1.2.3.4.99", "XDS_ID")
				.add("dn: " + GEN + "\nobjectClass: top\nobjectClass: cfgConfiguration\ncn: TMEDConfig\n")
				.addNode(GEN, "Spirit-EHR-Adapter").addNode("ou=Spirit-EHR-Adapter," + GEN, "Spirit-MDM-Adapter")
				.addEntry("ou=Spirit-MDM-Adapter,ou=Spirit-EHR-Adapter," + GEN, "0", "Spirit-EHR-AdapterName=KOS_ADAPTER", "SndAppName=SPIRIT",
						"SndFacility=ARCHIVE", "XdsSource=REP")
				.addNode("ou=Forward," + DEV, "DcmImg-to-KOS")
				.addEntry("ou=DcmImg-to-KOS,ou=Forward," + DEV, "0", "DcmImg-to-KosName=KOS", "DstAets=", "OnlyIf=IF", "OnlyIfCalling=")
				.addNode("ou=Forward," + DEV, "kos_to-XdsSubmissenSet")
				.addEntry("ou=kos_to-XdsSubmissenSet,ou=Forward," + DEV, "0", "Kos-toXdsSubName=KOS_XDS", "Adapter=KOS_ADAPTER", "ThreadGroup=KOS_XDS")
				.addEntry("ou=DcmImgToKos,ou=Notification," + AE, "0", "UsedDcmImgToKos=KOS", "UsedKosToSubSet=KOS_XDS");
		device.start();
		// codes of the KOS document entries (code map KosToXdsCodes, default items)
		File f = new File(device.work(), "codemaps/global/KosToXdsCodes.xml");
		Files.write(f.toPath(), ("<codeMap name=\"KosToXdsCodes\">\n"
				+ code("dm.ClassCode.default", "IMAGES", "Images", "1.3.6.1.4.1.19376.1.2.6.1")
				+ code("dm.TypeCode.default", "18748-4", "Diagnostic imaging study", "2.16.840.1.113883.6.1")
				+ code("dm.ConfidentialityCode.default", "N", "normal", "2.16.840.1.113883.5.25")
				+ code("dm.HealthcareFacilityCode.default", "RADDX", "Radiology", "2.16.840.1.113883.5.11")
				+ code("dm.PracticeSettingCode.default", "R", "Radiology", "1.3.6.1.4.1.19376.1.2.6.2")
				+ code("ss.ContentTypeCode.default", "18748-4", "Diagnostic imaging study", "2.16.840.1.113883.6.1") + "</codeMap>\n").getBytes("UTF-8"));
		GlobalCodeMapper.reloadCodeMapper();
	}

	private static String code(String key, String code, String display, String scheme) {
		// classification carries the code and value the display name; the metadata later shows the
		// codes as nodeRepresentation, such as IMAGES and RADDX.
		return "  <codeItem key=\"" + key + "\" value=\"" + display + "\" classification=\"" + code + "\" codingScheme=\"" + scheme + "\"/>\n";
	}

	@After
	public void tearDown() throws Exception {
		try {
			// The finally block stops the server even when stopping the device throws.
			device.stop();
		} finally {
			repository.stop(0);
		}
	}

	@Test
	public void kosPublishedToRepository() throws Exception {
		Dataset[] images = new Dataset[2];
		for (int i = 0; i < images.length; i++) {
			// Both images share study STY and series STY.1, with instances STY.1.1 and STY.1.2, so
			// the evidence holds one series with two references.
			images[i] = ArchiveTestDevice.image("PAT-71", "Kos^Patient", STY, STY + ".1", STY + ".1." + (i + 1));
			images[i].putLO(Tags.IssuerOfPatientID, "1.2.3.4.99");
		}
		device.store("MODALITY1", images);

		// Waits at most 100 × 200 ms, about 20 s, because publication happens after store returns.
		// It stops as soon as one request is recorded.
		for (int i = 0; i < 100 && requests.isEmpty(); i++)
			Thread.sleep(200);
		assertEquals("one provide and register", 1, requests.size());
		String metadata = requests.get(0)[0];
		assertTrue(metadata, metadata.contains("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b") && metadata.contains("ProvideAndRegisterDocumentSetRequest"));
		assertTrue(metadata, metadata.contains("mimeType=\"application/dicom\"")
				&& metadata.contains("nodeRepresentation=\"1.2.840.10008.5.1.4.1.1.88.59\""));
		// &amp; is the XML escaping of & inside the patient id value, and 1.2.3.4.7 is the
		// sourceId from the code map.
		assertTrue(metadata, metadata.contains("value=\"PAT-71^^^&amp;1.2.3.4.99&amp;ISO\"") && metadata.contains("value=\"1.2.3.4.7\""));
		assertTrue(metadata, metadata.contains(STY + "^^^^urn:ihe:iti:xds:2016:studyInstanceUID"));
		assertTrue(metadata, metadata.contains("nodeRepresentation=\"IMAGES\"") && metadata.contains("nodeRepresentation=\"RADDX\""));

		// The DICOM part was kept as ISO-8859-1 text, which maps each byte to one char, so
		// encoding it back in ISO-8859-1 restores the original bytes.
		byte[] document = requests.get(0)[1] == null ? null : requests.get(0)[1].getBytes("ISO-8859-1");
		assertNotNull("DICOM document attached", document);
		Dataset kos = new Util().byteAToDataset(document);
		assertEquals(UIDs.KeyObjectSelectionDocument, kos.getString(Tags.SOPClassUID));
		assertTrue("uniqueId is the KOS instance", metadata.contains("value=\"" + kos.getString(Tags.SOPInstanceUID) + "\""));
		Dataset evidence = kos.getItem(Tags.CurrentRequestedProcedureEvidenceSeq);
		assertEquals(STY, evidence.getString(Tags.StudyInstanceUID));
		DcmElement sops = evidence.getItem(Tags.RefSeriesSeq).get(Tags.RefSOPSeq);
		assertEquals(2, sops.countItems());
		assertEquals("SPIRIT_ARCHIVE", evidence.getItem(Tags.RefSeriesSeq).getString(Tags.RetrieveAET));
		// Waits until no pending forward rows of thread group KOS_XDS remain after the Success
		// answer.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_GROUP = 'KOS_XDS'", "0"));
	}

	/** keeps the SOAP part and the application/dicom part, answers Success */
	private void answer(HttpExchange ex) throws java.io.IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		try {
			// The request's Content-Type header carries the boundary that MimeMultipart needs to
			// split the body.
			MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, ex.getRequestHeaders().getFirst("Content-Type")));
			String soap = null, dicom = null;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart p = mp.getBodyPart(i);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				p.getDataHandler().writeTo(out);
				// Only the first part that is not DICOM is kept as SOAP; any later parts are
				// ignored.
				if (p.getContentType().startsWith("application/dicom"))
					dicom = out.toString("ISO-8859-1");
				else if (soap == null)
					soap = out.toString("UTF-8");
			}
			requests.add(new String[] { soap, dicom });
		} catch (Exception e) {
			// A body that cannot be parsed is still recorded whole, with no document. The test
			// then fails on the content checks instead of waiting out the poll.
			requests.add(new String[] { new String(body, "UTF-8"), null });
		}
		byte[] b = ("<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/></env:Body></env:Envelope>").getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
		// The body length is known, so the response is sent with a fixed length.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
