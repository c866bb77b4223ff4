/*
 * Runs the archive with the file forward C-STORE implementation and with forward groups chosen by
 * calling AE. Images from STORESCU are spooled and sent by C-STORE to FORWARD_PEER; images from
 * MODALITY2 are posted to an HTTP endpoint served by a JDK HttpServer on loopback. The HTTP
 * handler records the query and body of each request in uploads. The test then checks the DICOM
 * peer, that upload, the emptied forward table, the emptied spool folder, and that no instance
 * rows were written.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file forward store of the archive (UsedCStoreImpl FILE_FORWARD_CSTORE_IMPL): received
 * images are spooled into a folder of the store container and forwarded from there
 * (IMG_FILE_FORWARD): those of STORESCU to FORWARD_PEER by C-STORE, those of MODALITY2 to the
 * viewer VISUAPP, whose AE host is an http URL, by a multipart POST; the spooled files are deleted
 * once sent.
 */
public class ArchiveFileForwardTest {

	/**
	 * Distinguished names of the device and the archive AE, used as parent entries when
	 * configuration entries are added.
	 */
	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static final String AE = "cn=SPIRIT_ARCHIVE,cn=SpiritArchive,ou=networkAEConfigurations,o=spirit";
	private static ArchiveTestDevice device;
	private static DicomPeer forwardPeer;
	private static HttpServer visuApp;
	/**
	 * A copy-on-write list because the HTTP handler appends on server threads while the test
	 * thread reads.
	 */
	private static final List<String> uploads = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		visuApp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		visuApp.createContext("/visuapp", ex -> {
			// The body is decoded as ISO-8859-1, which maps every byte to one character, so the
			// binary multipart content can still be searched for text.
			uploads.add(ex.getRequestURI().getQuery() + "|" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			byte[] b = "{\"status\":\"ok\",\"id\":\"VA-SESSION-1\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		visuApp.start();
		int port = visuApp.getAddress().getPort();
		// STORESCU is routed to FWD_PEER and MODALITY2 to the added FWD_VIEWER group, whose only
		// C-STORE destination is VISUAPP. That AE's host is the HttpServer URL, which carries the
		// query user=archive.
		device = new ArchiveTestDevice().replace("cfgElement: UsedCStoreImpl=NORMAL_CSTORE\n", "cfgElement: UsedCStoreImpl=FILE_FORWARD_CSTORE_IMPL\n")
				// forward groups by calling AE: STORESCU -> FWD_PEER (FORWARD_PEER), MODALITY2 -> FWD_VIEWER (VISUAPP);
				// a spool folder serves one destination
				.addEntry("ou=StoreForwardGroups,ou=Forward," + DEV, "1", "forwardGroupName=FWD_VIEWER", "UsedConnectConfig=DefaultConnectCfg",
						"UsedSSLConfig=no_ssl", "releaseCStoreBySendingStgCmt=false", "DirectDcmForward=false", "scnIanDestProtocol=DICOM",
						"mppsDestProtocol=DICOM", "mppsNotifyAet=", "StoreEmails=", "TxtEmails=", "CStoreDestinations=VISUAPP", "MppsDestinations=",
						"ScnIanDestinations=", "StgCmtDestination=", "onlyStoreForward=", "StoreCalling=", "onlyStgCmtForward=", "StgCmtCalling=",
						"onlyMPPSForward=", "MPPSCalling=", "onlyScnIanForward=", "ScnIanCalling=")
				.replace("cfgElement: UsedForwardImpl=CALLED_FORWARD\n", "cfgElement: UsedForwardImpl=CALLING_FORWARD\n")
				.addEntry("ou=CallingForwardGroups,ou=StoreForward," + AE, "0", "ifCallingAet=STORESCU", "useForwardGroup=FWD_PEER")
				.addEntry("ou=CallingForwardGroups,ou=StoreForward," + AE, "1", "ifCallingAet=MODALITY2", "useForwardGroup=FWD_VIEWER")
				.addAe("VISUAPP", "http://127.0.0.1:" + port + "/visuapp?user=archive", port);
		// The forward peer must be listening before the device starts.
		forwardPeer = new DicomPeer(device.port("FORWARD_PEER"));
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			device.stop();
		} finally {
			forwardPeer.close();
			visuApp.stop(0);
		}
	}

	@Test
	public void spooledImagesForwarded() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.51", iuid = sty + ".1.1", iuid2 = sty + ".2.1";
		store("STORESCU", ArchiveTestDevice.image("PAT-51", "File^Flora", sty, sty + ".1", iuid));
		store("MODALITY2", ArchiveTestDevice.image("PAT-51", "File^Flora", sty, sty + ".2", iuid2));

		DicomPeer.Received r = forwardPeer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage);
		assertNotNull("C-STORE from the spool folder", r);
		assertEquals(iuid, r.dataset.getString(Tags.SOPInstanceUID));
		assertEquals("File^Flora", r.dataset.getString(Tags.PatientName));
		// Waits until the forward table is empty, meaning both forwards are done.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW", "0"));
		assertEquals(1, uploads.size());
		String up = uploads.get(0);
		// The recorded entry starts with the request's query string, which comes from the VISUAPP
		// host URL.
		assertTrue(up, up.startsWith("user=archive|"));
		assertTrue(up, up.contains("filename=\"" + iuid2 + "\""));
		// The DICM marker shows that a DICOM file, and not only the dataset, was posted.
		assertTrue("the DICOM file in the upload", up.contains("DICM"));
		assertEquals("spool folder emptied", 0, spooled(new File(device.work(), "archive-data/container1")));
		assertEquals("no archive rows", "0", device.one("SELECT COUNT(*) FROM INS"));
	}

	/**
	 * Sends one C-STORE on its own association under the given calling AE, which is what picks the
	 * forward group.
	 */
	private static void store(String calling, Dataset ds) throws Exception {
		ActiveAssociation aa = device.open(calling, new String[] { UIDs.ExplicitVRLittleEndian }, UIDs.SecondaryCaptureImageStorage);
		Command c = DcmObjectFactory.getInstance().newCommand().initCStoreRQ(aa.getAssociation().nextMsgID(), UIDs.SecondaryCaptureImageStorage,
				ds.getString(Tags.SOPInstanceUID), Command.MEDIUM);
		assertEquals(0, aa.invoke(AssociationFactory.getInstance().newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);
	}

	/**
	 * Counts regular files recursively; a missing or unreadable directory, for which listFiles
	 * returns null, counts as 0.
	 */
	private static int spooled(File dir) {
		int n = 0;
		File[] l = dir.listFiles();
		if (l != null)
			for (File f : l)
				n += f.isDirectory() ? spooled(f) : 1;
		return n;
	}
}
