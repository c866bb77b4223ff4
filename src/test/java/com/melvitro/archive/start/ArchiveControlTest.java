/*
 * Starts one archive test device for the whole class, with three compress roles added to its
 * directory. It then drives DcmSrvRunningMode and the editor's value loaders against that device.
 * Each stop or start call takes the device name and optional connection, AE and service names, and
 * returns the process XML, which is read here with XPath. Every scope is also checked by opening
 * associations to the archive. Because the tests share the device, startStopAndStatus restarts
 * every scope it stops before it ends.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanbelor.service.exception.StartServiceException;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.flashcfgloader.DcmCompressRolesValuesLoader;
import com.melvitro.archive.config.flashcfgloader.DcmConnectionValuesLoader;
import com.melvitro.archive.config.flashcfgloader.DcmStoreContainersLoader;
import com.melvitro.archive.config.flashcfgloader.DcmStoreForwardGroupLoader;
import com.melvitro.archive.config.flashcfgloader.MwlForwardValuesLoader;
import com.melvitro.archive.config.runningmode.DcmSrvRunningMode;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.ConnectException;

import javax.xml.xpath.XPathFactory;

import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Control and configuration editor of the started archive: DcmSrvRunningMode (the service
 * "SpiritDcmServices" of the platform's service control) stops and starts the connection, a
 * service of the called AE and the whole device, each answered with the process XML; the editor's
 * value loaders list the names configured in the directory.
 */
public class ArchiveControlTest {

	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static ArchiveTestDevice device;

	@BeforeClass
	public static void start() throws Exception {
		// Each role node gets an entry 0 with its name and default transfer syntax; the loader
		// test expects Role1 to Role3 among the values.
		device = new ArchiveTestDevice().addNode(DEV, "CompressRoles");
		for (int i = 1; i <= 3; i++)
			device.addNode("ou=CompressRoles," + DEV, "CompressRole" + i).addEntry("ou=CompressRole" + i + ",ou=CompressRoles," + DEV, "0",
					"CompressRoleName=Role" + i, "DefaultCompressTsx=No_Compress");
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
	}

	@Test
	public void startStopAndStatus() throws Exception {
		DcmSrvRunningMode rm = new DcmSrvRunningMode();
		// The device name comes from the loaded configuration, and conn names the connection whose
		// port the process XML reports.
		String dev = DcmSrvCfgLoader.getDeviceName(), conn = "SpiritDcm_NWC";
		assertEquals("SpiritDcmServices", rm.getName());
		Element x = rm.getProzessXML();
		assertEquals("true", xpath(x, "/Prozess/@running"));
		// The port in the XML must equal the one the test device assigned to the AE.
		assertEquals(String.valueOf(device.port("SPIRIT_ARCHIVE")), xpath(x, "/Prozess/Connection[@name='SpiritDcm_NWC']/@port"));
		assertEquals("true", xpath(x, "//NetworkAE[@aet='SPIRIT_ARCHIVE']/Service[@name='C-Store']/@running"));

		x = rm.stop(dev, conn, null, null, null);
		assertEquals("false", xpath(x, "/Prozess/Connection/@running"));
		try {
			// With the connection stopped nothing listens on the port, so the TCP connect is
			// refused.
			device.open("STORESCU", new String[] { UIDs.ImplicitVRLittleEndian }, UIDs.Verification);
			fail("connection stopped");
		} catch (ConnectException e) {
			// refused
		}
		x = rm.start(dev, conn, null, null, null);
		assertEquals("true", xpath(x, "/Prozess/Connection/@running"));
		device.open("STORESCU", new String[] { UIDs.ImplicitVRLittleEndian }, UIDs.Verification).release(true);

		x = rm.stop(dev, conn, "SPIRIT_ARCHIVE", null, "C-Store");
		assertEquals("false", xpath(x, "//NetworkAE[@aet='SPIRIT_ARCHIVE']/Service[@name='C-Store']/@running"));
		assertEquals("true", xpath(x, "//NetworkAE[@aet='SPIRIT_ARCHIVE']/Service[@name='C-Find']/@running"));
		// Verification is proposed first and Secondary Capture second; the checks read context 1
		// as Verification and context 3 as the storage context.
		ActiveAssociation aa = device.open("STORESCU", new String[] { UIDs.ExplicitVRLittleEndian }, UIDs.Verification,
				UIDs.SecondaryCaptureImageStorage);
		assertNotNull("C-ECHO accepted", aa.getAssociation().getAcceptedTransferSyntaxUID(1));
		// A stopped service rejects only its own presentation context; the association and C-ECHO
		// are still accepted.
		assertNull("C-STORE stopped", aa.getAssociation().getAcceptedTransferSyntaxUID(3));
		aa.release(true);
		x = rm.start(dev, conn, "SPIRIT_ARCHIVE", null, "C-Store");
		assertEquals("true", xpath(x, "//NetworkAE[@aet='SPIRIT_ARCHIVE']/Service[@name='C-Store']/@running"));

		// Without a connection name the whole process stops, including its daemons, and they come
		// back with the following start.
		x = rm.stop(dev, null, null, null, null);
		assertEquals("false", xpath(x, "/Prozess/@running"));
		assertEquals("false", xpath(x, "/Prozess/Daemon[@name='DBFlusher']/@running"));
		assertEquals("false", xpath(x, "/Prozess/Daemon[@name='ForwardManag']/@running"));
		x = rm.start(dev, null, null, null, null);
		assertEquals("true", xpath(x, "/Prozess/@running"));
		assertEquals("true", xpath(x, "/Prozess/Daemon[@name='ForwardManag']/@running"));
		// Secondary Capture is proposed alone here, so it is context 1.
		aa = device.open("STORESCU", new String[] { UIDs.ExplicitVRLittleEndian }, UIDs.SecondaryCaptureImageStorage);
		assertNotNull("C-STORE running again", aa.getAssociation().getAcceptedTransferSyntaxUID(1));
		aa.release(true);

		try {
			rm.start(dev, null, "SPIRIT_ARCHIVE", null, null); // an AE without its connection names nothing to start
			fail();
		} catch (StartServiceException e) {
			// expected
		}
	}

	private static String xpath(Element e, String path) throws Exception {
		// Evaluating on the owner document lets absolute paths from /Prozess work whatever element
		// was returned. An absent node yields the empty string, which fails the equals check.
		return XPathFactory.newInstance().newXPath().evaluate(path, e.getOwnerDocument());
	}

	@Test
	public void valueLoadersListConfiguredNames() throws Exception {
		// The single names expected here are not added by this class, so they come from the test
		// device's default directory content.
		assertArrayEquals(new String[] { "FWD_PEER" }, new DcmStoreForwardGroupLoader().getMultiValues());
		assertArrayEquals(new String[] { "container1" }, new DcmStoreContainersLoader().getMultiValues());
		assertArrayEquals(new String[] { "DefaultConnectCfg" }, new DcmConnectionValuesLoader().getMultiValues());
		assertArrayEquals(new String[] { "WS_MWL" }, new MwlForwardValuesLoader().getMultiValues());
		// a role renamed in the directory after the start is listed with its new name
		device.directory().modify("cn=0,ou=CompressRole2,ou=CompressRoles," + DEV,
				new Modification(ModificationType.REPLACE, "cfgElement", "CompressRoleName=Role2b", "DefaultCompressTsx=No_Compress"));
		// The expected order is the predefined lossless roles, then the configured roles in
		// directory order, then No_Compress last.
		assertArrayEquals(new String[] { "All_2000Lossless", "All_Lossless", "ALL_LSLossless", "All_14Lossless", "Role1", "Role2b", "Role3",
				"No_Compress" }, new DcmCompressRolesValuesLoader().getMultiValues());
	}
}
