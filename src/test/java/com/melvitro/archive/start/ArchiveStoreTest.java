/*
 * Starts a fresh archive device before each test and stops it after, so a test can replace it with
 * a differently configured one. The tests cover an echo and a store through the archive's own
 * sender, the touch of study and file-location times by a forward order, pseudonymised patient
 * IDs, reading a file location back from its cache file, and choosing a store container by free
 * space. The helpers one and find read a single SQL value and search the container folders for a
 * stored file.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.NormalDcmSnd;
import com.melvitro.log.base.Action;
import com.melvitro.os.diskinfo.DiskInfo;
import com.melvitro.util.flreadwrite.FLCache;

import config.AEData;
import config.AeDataMap;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the archive device from its shipped configuration (ldap/archive.ldif, code maps) on a new
 * PostgreSQL database and a temporary configuration folder, then answers a C-ECHO and stores a
 * DICOM image sent by the archive's own C-STORE sender (NormalDcmSnd): the file lies in the store
 * container, patient / study / series / instance / file location rows are in the database and the
 * forward group FWD_PEER got an IMG_FORWARD order. An image forward order to FORWARD_PEER sets
 * the touched time of its study and file locations.
 */
public class ArchiveStoreTest {

	/**
	 * Replaced per test by setUp, or inside a test, and stopped by tearDown.
	 */
	private ArchiveTestDevice device;

	@Before
	public void setUp() throws Exception {
		device = new ArchiveTestDevice();
		device.start();
	}

	@After
	public void tearDown() throws Exception {
		device.stop();
	}

	@Test
	public void echoAndStore() throws Exception {
		// C-ECHO
		AssociationFactory af = AssociationFactory.getInstance();
		// A plain requestor on the archive AE's port, used only for the C-ECHO.
		Association a = af.newRequestor(new Socket("127.0.0.1", device.port("SPIRIT_ARCHIVE")));
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET("SPIRIT_ARCHIVE");
		rq.setCallingAET("STORESCU");
		rq.addPresContext(af.newPresContext(1, UIDs.Verification, new String[] { UIDs.ImplicitVRLittleEndian }));
		assertTrue(a.connect(rq) instanceof AAssociateAC);
		ActiveAssociation aa = af.newActiveAssociation(a, null);
		aa.start();
		Command echo = DcmObjectFactory.getInstance().newCommand().initCEchoRQ(a.nextMsgID());
		assertEquals(0, aa.invoke(af.newDimse(1, echo)).get().getCommand().getStatus());
		aa.release(true);

		// C-STORE of a secondary capture image with the archive's forward sender
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putUI(Tags.SOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ds.putUI(Tags.SOPInstanceUID, "1.2.826.0.1.3680043.2.1125.9.1.1");
		ds.putUI(Tags.StudyInstanceUID, "1.2.826.0.1.3680043.2.1125.9");
		ds.putUI(Tags.SeriesInstanceUID, "1.2.826.0.1.3680043.2.1125.9.1");
		ds.putPN(Tags.PatientName, "Test^Patient");
		ds.putLO(Tags.PatientID, "PAT-4711");
		ds.putDA(Tags.StudyDate, "20240102");
		ds.putCS(Tags.Modality, "OT");
		ds.putUS(Tags.Rows, 4);
		ds.putUS(Tags.Columns, 4);
		ds.putUS(Tags.SamplesPerPixel, 1);
		ds.putCS(Tags.PhotometricInterpretation, "MONOCHROME2");
		ds.putUS(Tags.BitsAllocated, 8);
		ds.putUS(Tags.BitsStored, 8);
		ds.putUS(Tags.HighBit, 7);
		ds.putUS(Tags.PixelRepresentation, 0);
		// 16 bytes: 4 rows × 4 columns × 1 sample × 8 bits allocated.
		ds.putOB(Tags.PixelData, new byte[16]);
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), "ArchiveStoreTest");
		AEData archive = AeDataMap.getAeData("SPIRIT_ARCHIVE");
		StoreForwardGroupCfg fg = new StoreForwardGroupCfg("test", false);
		DcmConnectSettings cs = DcmDeviceCfg.getInstance().getConnectCfg("DefaultConnectCfg");
		NormalDcmSnd snd = new NormalDcmSnd(fg, archive, log, UIDs.SecondaryCaptureImageStorage);
		snd.openAssociation(archive, cs, "STORESCU");
		snd.sendDcmObj(ds);
		snd.closeAssoc();

		File f = null;
		// Polls up to 50 times every 200 ms, about 10 s in all, because the file may be written
		// after closeAssoc returns.
		for (int i = 0; i < 50 && (f == null || !f.exists()); i++) {
			Thread.sleep(200);
			f = find(new File(device.work(), "archive-data/container1"), "1.2.826.0.1.3680043.2.1125.9.1.1");
		}
		assertTrue("stored file in the container", f != null && f.exists());
		try (Connection c = device.connection(); Statement s = c.createStatement()) {
			assertEquals("PAT-4711", one(s, "SELECT PAT_PATID FROM PAT WHERE PAT_FAMILYNAME = 'Test'"));
			assertEquals("1.2.826.0.1.3680043.2.1125.9", one(s, "SELECT STY_UID FROM STY"));
			assertEquals("OT", one(s, "SELECT SER_MODALITY FROM SER"));
			// The instance row lists the container name the file was written to.
			assertEquals("container1", one(s, "SELECT INS_FLLIST FROM INS WHERE INS_UID = '1.2.826.0.1.3680043.2.1125.9.1.1'"));
			assertEquals("container1", one(s, "SELECT FLOC_NAME FROM FLOC"));
			// The store created an IMG_FORWARD order for the group FWD_PEER, addressed to
			// FORWARD_PEER.
			assertEquals("FORWARD_PEER", one(s, "SELECT PFW_DST FROM PFW WHERE PFW_TYPE = 'IMG_FORWARD' AND PFW_GROUP = 'FWD_PEER'"));
		}
	}

	@Test
	public void imageForwardTouchesStudyAndFileLocations() throws Exception {
		DicomPeer peer = new DicomPeer(device.port("FORWARD_PEER"));
		try {
			String sty = "1.2.826.0.1.3680043.2.1125.46", iuid = sty + ".1.1";
			device.store("STORESCU", ArchiveTestDevice.image("PAT-46", "Touched^Tom", sty, sty + ".1", iuid));
			// The forward triggered by the store itself arrives first.
			assertNotNull(peer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage));
			// Waits until no forward orders are left, so the next order is the only one in the
			// table.
			assertEquals("0", device.await("SELECT COUNT(*) FROM PFW", "0"));
			// Backdates both timestamps before the cutoff used below, so any touch made by the new
			// order shows.
			device.update("UPDATE STY SET STY_TOUCHED = '2000-01-01'");
			device.update("UPDATE FLOC SET FLOC_TOUCHED = '2000-01-01'");
			ForwardDto dto = ForwardDto.createFreshInstance();
			dto.setForwardGroup("FWD_PEER");
			dto.setForwardType("IMG_FORWARD");
			dto.setDestination("FORWARD_PEER");
			dto.setCalled("SPIRIT_ARCHIVE");
			dto.setCalling("STORESCU");
			dto.setStyUid(sty);
			dto.setSerUid(sty + ".1");
			// The data file holds the instance UID bytes.
			dto.setDataFile(iuid.getBytes("UTF-8"));
			dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
			dto.setUID(Utilities.generateGUID(dto));
			dto.setOrderStatus("CREATED");
			ArrayList<ForwardDto> l = new ArrayList<ForwardDto>();
			l.add(dto);
			StoreForwardManag.insertOrders(l, new ArchiveLogMessage(new Action("TEST"), "image forward"));
			// Wakes the group so the inserted order is processed.
			ForwardManag.getInstance().notify("FWD_PEER");
			assertNotNull("forwarded again", peer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage));
			// No study or file-location row may still carry a timestamp before the cutoff.
			assertEquals("0", device.await("SELECT COUNT(*) FROM STY, FLOC WHERE STY_TOUCHED < '2001-01-01' OR FLOC_TOUCHED < '2001-01-01'", "0"));
		} finally {
			peer.close();
		}
	}

	/** Pseudonymising makes the patient ID a hash of ID and issuer keyed with the store setting CryptKey. */
	@Test
	public void pseudonymIsKeyedWithCryptKey() throws Exception {
		// The setUp device is stopped before a pseudonymising one takes its place; tearDown then
		// stops the replacement.
		device.stop();
		device = new ArchiveTestDevice().replace("cfgElement: CryptData=NO_CRYPT", "cfgElement: CryptData=PSEUDONYMIZE\ncfgElement: CryptKey=store-secret");
		device.start();
		String sty = "1.2.826.0.1.3680043.2.1125.47";
		device.store("STORESCU", ArchiveTestDevice.image("PAT-47", "Pseudo^Paul", sty, sty + ".1", sty + ".1.1"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("store-secret".getBytes("UTF-8"), "HmacSHA256"));
		// HMAC-SHA256 over the patient ID, "^" and the empty issuer, keyed with CryptKey and
		// printed as 64 upper-case hex digits, zero-padded. Only the first 16 digits are expected
		// as the stored ID.
		String hash = String.format("%064X", new BigInteger(1, mac.doFinal("PAT-47^".getBytes("UTF-8"))));
		assertEquals(hash.substring(0, 16), device.one("SELECT PAT_PATID FROM PAT"));
	}

	/** A file location read back from its cache description has the values it was written with. */
	@Test
	public void fileLocationReloadedWithItsValues() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), "ArchiveStoreTest");
		FileLocationDto fl = new FileLocationDto();
		fl.setRetrieveAETitle("D2");
		// One second past the epoch, an easy value to check after reading it back.
		fl.setCreationDateTime(new Date(1000));
		FLCache.addFileLocation("written", fl, log);
		File dir = new File(FLCache.getCacheRootDir(), "reloaded");
		dir.mkdirs();
		// The copy under a new name was never added through addFileLocation, so the values must
		// come from the copied .fl file.
		Files.copy(new File(FLCache.getCacheRootDir(), "written/.fl").toPath(), new File(dir, ".fl").toPath());
		FileLocationDto reloaded = FLCache.getFileLocation("reloaded", log, true);
		assertEquals("D2", reloaded.getRetrieveAETitle());
		assertEquals(new Date(1000), reloaded.getCreationDateTime());
	}

	/**
	 * The store container is chosen on its measured free space: one container (by size, and
	 * round-robin) whose disk has less free space than it reserves takes no store, one with room does.
	 */
	@Test
	public void containerBelowItsReservationIsRefused() throws Exception {
		File dir = new File(device.work(), "archive-data/container1");
		dir.mkdirs();
		// freeGb is the measured free space divided by 1024.
		float freeGb = DiskInfo.diskFree(dir.getPath()) / 1024.0F;
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), "ArchiveStoreTest");
		for (boolean roundRobin : new boolean[] { false, true }) {
			// Reserves one unit more than the disk has free, so the container must be refused.
			StoreContainer full = new StoreContainer(dir.getPath(), "container1", "", true, "LTS", freeGb + 1, null);
			try {
				// Any exception counts as the refusal.
				new StoreContainerRunning(new StoreContainer[] { full }, roundRobin).getBestMnt(log);
				fail("container taken although its free space is below the reservation, roundRobin " + roundRobin);
			} catch (Exception e) {
				// refused
			}
			// Same folder with half the free space reserved, so the container has room and must be
			// chosen.
			StoreContainer room = new StoreContainer(dir.getPath(), "container1", "", true, "LTS", freeGb / 2, null);
			assertEquals(room, new StoreContainerRunning(new StoreContainer[] { room }, roundRobin).getBestMnt(log));
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query returns no rows.
	 */
	private static String one(Statement s, String sql) throws Exception {
		try (ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Depth-first search that returns the first file with this name. It returns null when a folder
	 * cannot be listed or nothing matches.
	 */
	private static File find(File dir, String name) {
		File[] l = dir.listFiles();
		if (l == null)
			return null;
		for (File f : l) {
			if (f.isDirectory()) {
				File r = find(f, name);
				if (r != null)
					return r;
			} else if (f.getName().equals(name))
				return f;
		}
		return null;
	}
}
