/*
 * Starts one archive device with the worklist matcher switched on and a hospital worklist stub
 * holding a single OT item, then stores an image whose accession number equals that item's and
 * checks the study turns up under the worklist patient. The device and the stub are static and
 * shared by both tests. They are started once before the class and stopped after it, with the stub
 * stopped even if stopping the device throws. The stub is started before the device, so it is
 * already listening when the matcher begins polling. The tag-matrix test calls the helper directly
 * and needs neither of them.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;

import com.melvitro.archive.dicom.service.wrkliststorematch.WrkListMatchUtil;
import com.melvitro.archive.webservice.tsystems.stub.HisWebServiceStub;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worklist matcher of the started archive (General/WrklistStoreMatching, code map WL_MATCH):
 * every 2 s it asks the modality worklist of SPIRIT_ARCHIVE (answered from the hospital system's
 * MWL web service, here HisWebServiceStub) for OT procedures, looks the accession number of each
 * up by C-FIND in the archive (calledAetFindMove SPIRIT_ARCHIVE) and moves a matching study that is
 * not yet stored under the worklist's patient to SPIRIT_ARCHIVE, where the arriving images get the
 * worklist's patient ID and name.
 */
public class ArchiveWorklistMatchTest {

	/**
	 * Directory name of the device configuration; the matcher node and its entry are added below
	 * it.
	 */
	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	/**
	 * Study UID of the test image; the series and instance UIDs are built from it by appending
	 * ".1" and ".1.1".
	 */
	private static final String STY = "1.2.826.0.1.3680043.2.1125.71";
	private static final HisWebServiceStub his = new HisWebServiceStub();
	private static ArchiveTestDevice device;

	@BeforeClass
	public static void start() throws Exception {
		// Empties the CStoreDestinations element, which otherwise names FORWARD_PEER. WL_MATCH
		// ties the four maps together: WL_FILTER keeps OT worklist items and asks for patient ID,
		// name and accession number, FIND_FILTER queries at STUDY level, WL_TO_FIND and
		// WL_FIND_MATCH both use the accession number, and WL_TO_STORE carries the patient ID and
		// name onto the moved images.
		device = new ArchiveTestDevice().replace("cfgElement: CStoreDestinations=FORWARD_PEER\n", "cfgElement: CStoreDestinations=\n")
				.addNode("ou=General," + DEV, "WrklistStoreMatching")
				.addEntry("ou=WrklistStoreMatching,ou=General," + DEV, "0", "CalledAetWrklist=SPIRIT_ARCHIVE", "CalledAetFindMove=SPIRIT_ARCHIVE",
						"CallingAet=MATCHER", "MoveDestinationAet=SPIRIT_ARCHIVE", "MainCodeMap=WL_MATCH", "DaemonSleepTimeSec=2", "LogMapping=true",
						"Active=true")
				.codeMap("archive", "WL_MATCH", "wrkListToStoreDsMapping", "WL_TO_STORE", "wrkListToFindRequestMapping", "WL_TO_FIND",
						"wrkListFilterMap", "WL_FILTER", "cFindFilterMap", "FIND_FILTER", "wrkListFindMatchingMap", "WL_FIND_MATCH")
				.codeMap("archive", "WL_FILTER", "ScheduledProcedureStepSeq,Modality", "OT", "PatientID", "", "PatientName", "", "AccessionNumber", "")
				.codeMap("archive", "FIND_FILTER", "QueryRetrieveLevel", "STUDY", "PatientID", "", "PatientName", "", "StudyInstanceUID", "",
						"AccessionNumber", "")
				.codeMap("archive", "WL_TO_FIND", "AccessionNumber", "AccessionNumber")
				.codeMap("archive", "WL_FIND_MATCH", "AccessionNumber", "AccessionNumber")
				.codeMap("archive", "WL_TO_STORE", "PatientID", "PatientID", "PatientName", "PatientName");
		// The only worklist item; its accession number ACC-W1 is the one the test image carries.
		his.addWorklistItem(HisWebServiceStub.row("PAT-W1", "Worklist^Wanda", "ACC-W1", "OT", "OT01", "2024-01-02", "10:00:00", "1.2.826.0.1.3680043.2.1125.79"));
		his.start(device.port("HIS"));
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			device.stop();
		} finally {
			his.stop();
		}
	}

	@Test
	public void studyMatchedToWorklist() throws Exception {
		// The image arrives under a temporary patient, TMP-71; only its accession number links it
		// to the worklist item.
		Dataset img = ArchiveTestDevice.image("TMP-71", "Unknown^Patient", STY, STY + ".1", STY + ".1.1");
		img.putSH(Tags.AccessionNumber, "ACC-W1");
		device.store("MODALITY1", img);

		// The match happens on the matcher's 2 s cycle and not during the store, so these checks
		// go through await with the expected value instead of a single query.
		assertEquals("Worklist", device.await("SELECT PAT_FAMILYNAME FROM PAT WHERE PAT_PATID = 'PAT-W1'", "Worklist"));
		assertEquals(STY, device.await("SELECT STY_UID FROM STY, PAT WHERE STY_PATPK = PAT_PK AND PAT_PATID = 'PAT-W1'", STY));
		assertEquals(STY + ".1.1", device.await("SELECT INS_UID FROM INS, SER, STY, PAT WHERE INS_SERPK = SER_PK AND SER_STYPK = STY_PK "
				+ "AND STY_PATPK = PAT_PK AND PAT_PATID = 'PAT-W1'", STY + ".1.1"));
		// The modality's patient record keeps its own name; the worklist patient is a separate PAT
		// row.
		assertEquals("the modality's patient stays", "Unknown", device.one("SELECT PAT_FAMILYNAME FROM PAT WHERE PAT_PATID = 'TMP-71'"));
		// A count of one means the single STY row with this UID is the one now under PAT-W1.
		assertEquals("the study is stored once", "1", device.one("SELECT COUNT(*) FROM STY WHERE STY_UID = '" + STY + "'"));
		Thread.sleep(2500); // a second matcher run finds the study stored already
		// The pause is longer than the 2 s sleep time, so at least one more run has passed; it
		// must not create a second PAT-W1.
		assertEquals("1", device.one("SELECT COUNT(*) FROM PAT WHERE PAT_PATID = 'PAT-W1'"));
	}

	/** A replace of the worklist tag matrix (code item classification) acts on every component of a name. */
	@Test
	public void tagMatrixReplaceInEachComponent() throws Exception {
		// Both letters a in the given-name component become e, and the family component has none,
		// so it stays as it is.
		assertEquals("Worklist^Wende", WrkListMatchUtil.handleTagMatrix("Worklist^Wanda", "rplc:a-e"));
	}
}
