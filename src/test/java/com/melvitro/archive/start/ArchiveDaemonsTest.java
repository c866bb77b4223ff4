package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.dbguard.DbGuard;
import com.melvitro.util.LockObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

/**
 * The daemons the started archive runs from its configuration: the SpaceKeeper of container1
 * (high water 0 GB: always reached, low water beyond any disk: one study per run; its first run
 * comes 5 s after the start, the next an hour later), the DbGuard of
 * the log table (device TESTDEV, high water 3 rows, low water 1, export and delete; device OTHER,
 * high water 1 row, low water 0, export only) and the HL7
 * file importer HIS_FILES (folder hl7/in) whose ADT^A08 messages the HL7 forward ADT_TO_RIS queues
 * for the HL7 connection RIS, an MLLP peer.
 */
public class ArchiveDaemonsTest {

	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static final String GEN = "cn=TMEDConfig,ou=configurations,o=spirit";

	private static ArchiveTestDevice device;
	private static File export;
	private static HL7Service mllp;
	private static final List<Message> hl7 = new CopyOnWriteArrayList<Message>();

	@BeforeClass
	public static void start() throws Exception {
		export = Files.createTempDirectory("dbguard-export").toFile();
		int mllpPort = ArchiveTestDevice.freePort();
		mllp = new DefaultHapiContext().newServer(mllpPort, false);
		mllp.registerApplication("*", "*", new ReceivingApplication<Message>() {
			public Message processMessage(Message m, java.util.Map<String, Object> meta) {
				hl7.add(m);
				try {
					return m.generateACK();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public boolean canProcess(Message m) {
				return true;
			}
		});
		mllp.startAndWait();
		device = new ArchiveTestDevice()
				// SpaceKeeper
				.replace("cfgElement: UsedFlType=LTS\n", "cfgElement: UsedFlType=DD\n")
				.replace("cfgElement: SpaceKeeperSleepTime=60\n", "cfgElement: SpaceKeeperSleepTime=3600\n")
				.replace("cfgElement: CStoreDestinations=FORWARD_PEER\n", "cfgElement: CStoreDestinations=\n")
				.addNode(DEV, "SpaceKeeper").addNode("ou=SpaceKeeper," + DEV, "SpaceKeeper")
				.addEntry("ou=SpaceKeeper,ou=SpaceKeeper," + DEV, "0", "UsedStoreContainer=container1", "HighWater=0", "LowWater=1000000",
						"LowWaterEMails=", "HighWaterEMails=", "CleanReportEMails=", "UseNightlyCheck=false", "NoDelete=false")
				// DbGuard
				.addNode(DEV, "DbGuard").addNode("ou=DbGuard," + DEV, "DbGuard")
				.addEntry("ou=DbGuard,ou=DbGuard," + DEV, "0", "DbGuardName=TESTDEV_LOGS", "ExportDir=" + export.getPath(), "RunHost=", "OrdNr=1",
						"Delete=true", "Export=true", "Simulate=false", "HighWater=3", "LowWater=1", "DayCnt=", "Device=TESTDEV", "Action=",
						"Hostname=", "Level=")
				.addEntry("ou=DbGuard,ou=DbGuard," + DEV, "1", "DbGuardName=OTHER_LOGS", "ExportDir=" + export.getPath(), "RunHost=", "OrdNr=2",
						"Delete=false", "Export=true", "Simulate=false", "HighWater=1", "LowWater=0", "DayCnt=", "Device=OTHER", "Action=",
						"Hostname=", "Level=")
				// HL7 file importer and forward
				.codeMap("global", "RIS_HL7Connection", "host", "127.0.0.1", "port", String.valueOf(mllpPort), "recApp", "RIS", "recFac", "HOSP")
				.add("dn: " + GEN + "\nobjectClass: top\nobjectClass: cfgConfiguration\ncn: TMEDConfig\n")
				.addNode(GEN, "SpiritHL7-Forward").addNode("ou=SpiritHL7-Forward," + GEN, "SpiritHL7-Forward")
				.addEntry("ou=SpiritHL7-Forward,ou=SpiritHL7-Forward," + GEN, "0", "Hl7_Fw_Name=ADT_TO_RIS", "Hl7_Fw_Connection=HIS_FILES",
						"Hl7_Fw_MsgTypes=ADT_A08", "Hl7_Fw_Destinations=RIS", "Hl7_Fw_ThreadGroup=HL7_RIS")
				.addNode(GEN, "SpiritHL7-FS-Import").addNode("ou=SpiritHL7-FS-Import," + GEN, "SpiritHL7-FS-Import")
				.addEntry("ou=SpiritHL7-FS-Import,ou=SpiritHL7-FS-Import," + GEN, "0", "Hl7FsImportName=HIS_FILES", "Hl7FsImportDir=hl7/in",
						"Hl7FsImportScanTimeSec=1", "AcDirSuccess=hl7/ack", "AcDirFailed=hl7/nack", "BackUpDir=hl7/done", "SortFilesBy=name");
		device.start();
		// two studies in container1 before the SpaceKeeper's first run
		device.store("STORESCU", ArchiveTestDevice.image("PAT-61", "Space^Sam", "1.2.826.0.1.3680043.2.1125.61", "1.2.826.0.1.3680043.2.1125.61.1",
				"1.2.826.0.1.3680043.2.1125.61.1.1"));
		device.store("STORESCU", ArchiveTestDevice.image("PAT-62", "Space^Sue", "1.2.826.0.1.3680043.2.1125.62", "1.2.826.0.1.3680043.2.1125.62.1",
				"1.2.826.0.1.3680043.2.1125.62.1.1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			device.stop();
		} finally {
			mllp.stopAndWait();
			ArchiveTestDevice.delete(export.toPath());
		}
	}

	/** Of two studies in container1 the SpaceKeeper deletes the older one: rows and files. */
	@Test
	public void spaceKeeperDeletesOldestStudy() throws Exception {
		assertEquals("1", device.await("SELECT COUNT(*) FROM STY", "1"));
		assertEquals("1.2.826.0.1.3680043.2.1125.62", device.one("SELECT STY_UID FROM STY"));
		assertEquals("0", device.one("SELECT COUNT(*) FROM INS WHERE INS_UID = '1.2.826.0.1.3680043.2.1125.61.1.1'"));
		assertEquals("1", device.one("SELECT COUNT(*) FROM INS"));
		File container = new File(device.work(), "archive-data/container1");
		assertEquals(0, find(container, "1.2.826.0.1.3680043.2.1125.61.1.1"));
		assertEquals(1, find(container, "1.2.826.0.1.3680043.2.1125.62.1.1"));
	}

	/** 5 TESTDEV log rows: the 4 oldest are exported to files and deleted; the 3 OTHER rows (one without time) are exported only and stay. */
	@Test
	public void dbGuardExportsAndDeletesLogs() throws Exception {
		try (Connection c = device.connection();
				PreparedStatement st = c.prepareStatement("INSERT INTO LOGEVENT (LEV_PK, LEV_LEVEL, LEV_ACTION, LEV_DEVICE, LEV_HOST_NAME, LEV_TIME, LEV_SUBJECT) "
						+ "VALUES (?, 'INFO', 'CSTORE', ?, 'host1', ?, ?)")) {
			for (int i = 1; i <= 8; i++) {
				st.setString(1, "lev-" + i);
				st.setString(2, i <= 5 ? "TESTDEV" : "OTHER");
				st.setTimestamp(3, i == 8 ? null : new Timestamp(System.currentTimeMillis() - (10 - i) * 60000L));
				st.setString(4, "log " + i);
				st.executeUpdate();
			}
		}
		// the DbGuard waits a minute after its start before the first run: cut that wait short
		Field f = TMEDDicomService.class.getDeclaredField("dbGuard");
		f.setAccessible(true);
		Field lock = DbGuard.class.getDeclaredField("lockRun");
		lock.setAccessible(true);
		LockObject lockRun = (LockObject) lock.get(f.get(TMEDDicomService.getInstance()));
		for (int i = 0; i < 100 && !"4".equals(device.one("SELECT COUNT(*) FROM LOGEVENT")); i++) {
			lockRun.releaseLock();
			Thread.sleep(200);
		}
		assertEquals("lev-5", device.one("SELECT LEV_PK FROM LOGEVENT WHERE LEV_DEVICE = 'TESTDEV'"));
		assertEquals("3", device.one("SELECT COUNT(*) FROM LOGEVENT WHERE LEV_DEVICE = 'OTHER'"));
		for (int i = 1; i <= 4; i++) {
			File log = findFile(export, "lev-" + i + ".log");
			assertTrue("export of lev-" + i, log != null);
			assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("log " + i));
		}
		assertTrue(findFile(export, "lev-5.log") == null);
		for (int i = 0; i < 100 && (findFile(export, "lev-6.log") == null || findFile(export, "lev-7.log") == null
				|| findFile(export, "lev-8.log") == null); i++)
			Thread.sleep(200);
		assertTrue("export of lev-6", findFile(export, "lev-6.log") != null);
		assertTrue("export of lev-7", findFile(export, "lev-7.log") != null);
		assertTrue("export of lev-8", findFile(export, "lev-8.log") != null);
		assertEquals("3", device.one("SELECT COUNT(*) FROM LOGEVENT WHERE LEV_DEVICE = 'OTHER'"));
	}

	/** An ADT^A08 file is forwarded to RIS and acknowledged (OK_ file), an ADT^A01 without forward gets a NOK_ file, other files stay. */
	@Test
	public void hl7FilesImported() throws Exception {
		File in = new File(device.work(), "hl7/in");
		write(in, "d_1.dat", "MSH|^~\\&|HIS|HOSP|ARCHIVE|HOSP|20240102101500||ADT^A08|MSG1|P|2.5\rEVN|A08|20240102101500\r"
				+ "PID|1||PAT-63^^^HOSP||Import^Ina\r");
		write(in, "d_2.dat", "MSH|^~\\&|HIS|HOSP|ARCHIVE|HOSP|20240102101600||ADT^A01|MSG2|P|2.5\rEVN|A01|20240102101600\r"
				+ "PID|1||PAT-64^^^HOSP||Import^Ivo\rPV1|1|I\r");
		write(in, "notes.txt", "not a message");
		write(in, "d_3.dat", "invoice total $ 12");
		File ok = new File(device.work(), "hl7/ack/OK_1.dat"), nok = new File(device.work(), "hl7/nack/NOK_2.dat");
		File nok3 = new File(device.work(), "hl7/nack/NOK_3.dat");
		for (int i = 0; i < 100 && !(ok.exists() && nok.exists() && nok3.exists() && hl7.size() > 0); i++)
			Thread.sleep(200);
		String ack = new String(Files.readAllBytes(ok.toPath()), "UTF-8");
		assertTrue(ack, ack.contains("MSA|AA|MSG1"));
		String nack = new String(Files.readAllBytes(nok.toPath()), "UTF-8");
		assertTrue(nack, nack.contains("MSA|AE|MSG2|"));
		assertTrue(nack, nack.contains("no HL7 forward configured"));
		// a file that is no HL7 message gets the default failed ACK, its error text inside
		String nack3 = nok3.exists() ? new String(Files.readAllBytes(nok3.toPath()), "UTF-8") : "no NOK_3.dat";
		assertTrue(nack3, nack3.contains("MSA|AE|") && nack3.contains("invoice total"));
		assertEquals(1, hl7.size());
		assertEquals("Import", new Terser(hl7.get(0)).get("/PID-5-1"));
		assertTrue(new File(device.work(), "hl7/done/d_1.dat").exists());
		assertTrue(new File(device.work(), "hl7/done/d_2.dat").exists());
		assertTrue(new File(device.work(), "hl7/done/d_3.dat").exists());
		assertTrue(new File(in, "notes.txt").exists());
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE LIKE 'HANDLER:%'", "0"));
	}

	/** writes a file under a hidden name first, so the importer sees it only when complete */
	private static void write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File tmp = new File(dir, "." + name);
		Files.write(tmp.toPath(), text.getBytes("UTF-8"));
		assertTrue(tmp.renameTo(new File(dir, name)));
	}

	private static int find(File dir, String name) {
		File f = findFile(dir, name);
		return f == null ? 0 : 1;
	}

	private static File findFile(File dir, String name) {
		File[] l = dir.listFiles();
		if (l != null)
			for (File f : l) {
				File r = f.isDirectory() ? findFile(f, name) : f.getName().equals(name) ? f : null;
				if (r != null)
					return r;
			}
		return null;
	}
}
