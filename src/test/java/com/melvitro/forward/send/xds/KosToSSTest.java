/*
 * Sends one instance availability notification over DICOM to a fully started archive. It then
 * checks, through the requests a loopback registry records, that a query and then an update for
 * the KOS follow, and nothing more. setUp starts the registry first, so its port can go into the
 * REG url. It then switches the deprecation setting on and links the AE's notification entry to
 * the KOS rule and to the KOS-to-submission-set rule, which names the adapter holding REG and REP.
 * The test waits for both requests and for the forward queue to empty.
 */
package com.melvitro.forward.send.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitro.archive.start.ArchiveTestDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An IAN telling the instances of a study UNAVAILABLE, sent to the started archive whose AE
 * deprecates the KOS then (DeprecateKosWhenUnavailable, DcmImg-to-KOS with a KOS-to-submission-set
 * rule of an adapter): the KOS order of the forward queue asks the adapter's registry (loopback)
 * for the KOS document entry (GetDocuments by the KOS SOP instance UID) and sets it to Deprecated
 * (Update Document Set, UpdateAvailabilityStatus).
 */
public class KosToSSTest {

	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static final String AE = "cn=SPIRIT_ARCHIVE,cn=SpiritArchive,ou=networkAEConfigurations,o=spirit";
	private static final String GEN = "cn=TMEDConfig,ou=configurations,o=spirit";
	/**
	 * Used both as the proposed abstract syntax and as the affected class of the N-CREATE.
	 */
	private static final String IAN = "1.2.840.10008.5.1.4.33";
	private static final String STY = "1.2.826.0.1.3680043.2.1125.61";
	/**
	 * The KOS instance lies under the study UID. It is the one UID the query must carry, and the
	 * registry answer returns it.
	 */
	private static final String KOS = STY + ".9.1";
	/**
	 * Id of the only entry the loopback query answer returns; the update must target it.
	 */
	private static final String ENTRY = "urn:uuid:bbbbbbbb-0000-0000-0000-000000000001";
	private static final String OK = "status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'";

	private ArchiveTestDevice device;
	private HttpServer registry;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		registry = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		registry.createContext("/registry", this::answer);
		registry.start();
		String base = "http://127.0.0.1:" + registry.getAddress().getPort();
		// Turns the AE's deprecation setting on by rewriting its line in the loaded configuration
		// text.
		device = new ArchiveTestDevice().replace("cfgElement: DeprecateKosWhenUnavailable=false\n", "cfgElement: DeprecateKosWhenUnavailable=true\n")
				.codeMap("global", "REG_XdsConsumer", "url", base + "/registry")
				.codeMap("global", "REP_XdsSource", "url", base + "/repository", "sourceId", "1.2.3.4.7")
				.add("dn: " + GEN + "\nobjectClass: top\nobjectClass: cfgConfiguration\ncn: TMEDConfig\n")
				.addNode(GEN, "Spirit-EHR-Adapter").addNode("ou=Spirit-EHR-Adapter," + GEN, "Spirit-MDM-Adapter")
				.addEntry("ou=Spirit-MDM-Adapter,ou=Spirit-EHR-Adapter," + GEN, "0", "Spirit-EHR-AdapterName=KOS_ADAPTER", "SndAppName=SPIRIT",
						"SndFacility=ARCHIVE", "XdsConsumer=REG", "XdsSource=REP")
				.addNode("ou=Forward," + DEV, "DcmImg-to-KOS")
				.addEntry("ou=DcmImg-to-KOS,ou=Forward," + DEV, "0", "DcmImg-to-KosName=KOS", "DstAets=", "OnlyIf=IF", "OnlyIfCalling=")
				.addNode("ou=Forward," + DEV, "kos_to-XdsSubmissenSet")
				.addEntry("ou=kos_to-XdsSubmissenSet,ou=Forward," + DEV, "0", "Kos-toXdsSubName=KOS_XDS", "Adapter=KOS_ADAPTER", "ThreadGroup=KOS_XDS")
				.addEntry("ou=DcmImgToKos,ou=Notification," + AE, "0", "UsedDcmImgToKos=KOS", "UsedKosToSubSet=KOS_XDS");
		device.start();
	}

	@After
	public void tearDown() throws Exception {
		try {
			device.stop();
		} finally {
			registry.stop(0);
		}
	}

	@Test
	public void kosDeprecatedInRegistry() throws Exception {
		DcmObjectFactory of = DcmObjectFactory.getInstance();
		Dataset ds = of.newDataset();
		// STY.8 is the notification's own instance UID, used again as the affected instance of the
		// N-CREATE.
		ds.putUI(Tags.SOPInstanceUID, STY + ".8");
		ds.putUI(Tags.StudyInstanceUID, STY);
		ds.putLO(Tags.PatientID, "PAT-61");
		// One series item whose RefSOPSeq lists a secondary capture image and the KOS, both
		// UNAVAILABLE; only the KOS may lead to a registry lookup.
		DcmElement sops = ds.putSQ(Tags.RefSeriesSeq).addNewItem().putSQ(Tags.RefSOPSeq);
		for (String[] sop : new String[][] { { UIDs.SecondaryCaptureImageStorage, STY + ".1.1" }, { UIDs.KeyObjectSelectionDocument, KOS } }) {
			Dataset item = sops.addNewItem();
			item.putUI(Tags.RefSOPClassUID, sop[0]);
			item.putUI(Tags.RefSOPInstanceUID, sop[1]);
			item.putCS(Tags.InstanceAvailability, "UNAVAILABLE");
		}
		// MODALITY1 proposes only explicit VR little endian for the notification class.
		ActiveAssociation aa = device.open("MODALITY1", new String[] { UIDs.ExplicitVRLittleEndian }, IAN);
		Command c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), IAN, STY + ".8");
		// Status 0 is DICOM success. The registry calls may come later, so they are awaited below.
		assertEquals(0, aa.invoke(AssociationFactory.getInstance().newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);

		// Polls for at most 100 × 200 ms = 20 s and stops as soon as two requests have arrived;
		// the exact count is asserted next.
		for (int i = 0; i < 100 && requests.size() < 2; i++)
			Thread.sleep(200);
		assertEquals(2, requests.size());
		String query = requests.get(0);
		// The query must name the expected stored query and the KOS UID.
		assertTrue(query, query.contains("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4") && query.contains(KOS));
		assertFalse("only the KOS is looked up", query.contains(STY + ".1.1"));
		String update = requests.get(1);
		// The update's attributes are double-quoted, as the archive writes its XML, while the
		// loopback answers use single quotes.
		assertTrue(update, update.contains("urn:ihe:iti:2010:UpdateDocumentSet")
				&& update.contains("associationType=\"urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus\""));
		assertTrue(update, update.contains("targetObject=\"" + ENTRY + "\"") && update.contains("urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated"));
		// 1.2.3.4.7 is the REP sourceId. The patient ID is the one the query answer gives the
		// entry, with & escaped as XML text requires.
		assertTrue(update, update.contains("value=\"1.2.3.4.7\"") && update.contains("PAT-61^^^&amp;1.2.3.4.99&amp;ISO"));
		// The KOS order must be gone from PFW once both calls have succeeded.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW", "0"));
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		String rq = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		requests.add(rq);
		// A request containing AdhocQueryRequest gets the one-entry query answer; any other
		// request, here the update, gets a bare Success response.
		String body = rq.contains("AdhocQueryRequest") ? "<query:AdhocQueryResponse xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0'"
				+ " xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' " + OK + "><rim:RegistryObjectList><rim:ExtrinsicObject id='" + ENTRY
				+ "' mimeType='application/dicom' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"
				+ " status='urn:oasis:names:tc:ebxml-regrep:StatusType:Approved'>"
				+ "<rim:ExternalIdentifier id='urn:uuid:bbbbbbbb-0000-0000-0000-000000000002' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'"
				+ " registryObject='" + ENTRY + "' value='PAT-61^^^&amp;1.2.3.4.99&amp;ISO'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:bbbbbbbb-0000-0000-0000-000000000003' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'"
				+ " registryObject='" + ENTRY + "' value='" + KOS + "'/></rim:ExtrinsicObject></rim:RegistryObjectList></query:AdhocQueryResponse>"
				: "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' " + OK + "/>";
		// Unlike the answers in the document re-send test, this envelope has no header.
		byte[] b = ("<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>" + body + "</env:Body></env:Envelope>").getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
