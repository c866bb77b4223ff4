/*
 * Runs one archive device, shared by every test in the class, against DICOM peers that record what
 * the archive sends out. Each test opens an association as a chosen calling AE, sends DIMSE
 * requests and checks the response status. It then waits on a peer for the forwarded or reported
 * message, or queries the database and work folder for the result. The device, its database and
 * the peers' received messages persist from test to test. For that reason the forward checks in
 * queryAndRetrieve skip past earlier forwards until they reach the instance they want.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive's DICOM services, started from its shipped configuration with the forward group
 * FWD_PEER also sending SCN/IAN to FORWARD_PEER: storage commitment answered by N-EVENT-REPORT to
 * the requestor, MPPS forwarded to MPPS_PEER (a peer taking one association at a time), IAN/SCN
 * to FORWARD_PEER, GPWL, and query/retrieve of stored images (C-FIND from the database, C-MOVE to
 * MOVE_DEST; those of RETR_SCU go on to RETR_PEER, which is down). The peers are DicomPeers on the
 * ports the configuration gives these AEs and STORESCU.
 */
public class ArchiveDicomServicesTest {

	/**
	 * Each SOP class UID serves twice: it is proposed as a presentation context in device.open and
	 * set as the affected SOP class of the command. A request whose class was not proposed on that
	 * association has no context to go out on.
	 */
	private static final String MPPS = "1.2.840.10008.3.1.2.3.3";
	private static final String IAN = "1.2.840.10008.5.1.4.33";
	private static final String SCN = "1.2.840.10008.1.9";
	private static final String GPWL = "1.2.840.10008.5.1.4.32.1";
	/**
	 * Distinguished name of the archive AE's configuration entry. start() builds the edited
	 * RetrieveForward entry's name from it, so the change lands under this AE.
	 */
	private static final String AE = "cn=SPIRIT_ARCHIVE,cn=SpiritArchive,ou=networkAEConfigurations,o=spirit";
	/**
	 * Explicit VR Little Endian is the only transfer syntax proposed by every association these
	 * tests open.
	 */
	private static final String[] LE = { UIDs.ExplicitVRLittleEndian };
	/**
	 * Shared library factories; they hold no per-test state, so one instance serves all tests.
	 */
	private static final AssociationFactory af = AssociationFactory.getInstance();
	private static final DcmObjectFactory of = DcmObjectFactory.getInstance();

	/**
	 * Started once in start() and stopped once in stop(), so the database keeps what earlier tests
	 * stored.
	 */
	private static ArchiveTestDevice device;
	/**
	 * Each peer listens on the port the configuration gives its AE, so the archive's outgoing
	 * associations to that AE arrive there. Their await results are null-checked and drained in
	 * loops, because messages from other tests can be queued first.
	 */
	private static DicomPeer forwardPeer, requestor, moveDest, mppsPeer;

	@BeforeClass
	public static void start() throws Exception {
		// Each replace searches for the whole configuration line, trailing newline included, so
		// only that exact value is swapped. For example, the empty ScnIanDestinations value
		// becomes FORWARD_PEER, which makes IAN/SCN go to forwardPeer. The RetrieveForward swap
		// plus the two added entries route only C-MOVEs called by RETR_SCU through the group
		// RETR_FWD to RETR_PEER. RETR_PEER gets an AE entry but no listener.
		device = new ArchiveTestDevice().replace("cfgElement: ScnIanDestinations=\n", "cfgElement: ScnIanDestinations=FORWARD_PEER\n")
				.replace("cfgElement: DeleteInstanceWhenUnavailable=false\n", "cfgElement: DeleteInstanceWhenUnavailable=true\n")
				.replace("cfgElement: MppsDestinations=FORWARD_PEER\n", "cfgElement: MppsDestinations=MPPS_PEER\n").addAe("MPPS_PEER")
				// C-MOVEs of RETR_SCU go on to RETR_PEER, where nothing listens
				.replace("ou=RetrieveForward," + AE + "\nobjectClass: top\nobjectClass: cfgEntry\ncn: 0\ncfgElement: UsedForwardImpl=NO_FORWARD\n",
						"ou=RetrieveForward," + AE + "\nobjectClass: top\nobjectClass: cfgEntry\ncn: 0\ncfgElement: UsedForwardImpl=CALLING_FORWARD\n")
				.addEntry("ou=CallingForwardGroups,ou=RetrieveForward," + AE, "0", "ifCallingAet=RETR_SCU", "useForwardGroup=RETR_FWD")
				.addEntry("ou=RetrieveForwardGroups,ou=Forward,cn=SpiritArchive,ou=configurations,o=spirit", "0", "forwardGroupName=RETR_FWD",
						"UsedConnectConfig=DefaultConnectCfg", "UsedSSLConfig=no_ssl", "CFindCMoveDestinations=RETR_PEER")
				.addAe("RETR_PEER");
		// The peers are bound before device.start, so they are already listening when the archive
		// first connects out.
		forwardPeer = new DicomPeer(device.port("FORWARD_PEER"));
		// oneAssociation makes the MPPS peer accept a single association at a time. mppsForwarded
		// relies on this when it checks forwarding of N-CREATE and N-SET on separate associations.
		mppsPeer = new DicomPeer(device.port("MPPS_PEER")).oneAssociation();
		requestor = new DicomPeer(device.port("STORESCU"));
		moveDest = new DicomPeer(device.port("MOVE_DEST"));
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The finally block closes all four peers even when device.stop throws, so their ports are
		// freed.
		try {
			device.stop();
		} finally {
			forwardPeer.close();
			requestor.close();
			moveDest.close();
			mppsPeer.close();
		}
	}

	/** N-ACTION for a stored and an unknown instance: the N-EVENT-REPORT lists one as committed, one as failed. */
	@Test
	public void storageCommitment() throws Exception {
		// Only this instance is stored before the request. The second UID in the request is never
		// stored anywhere.
		String iuid = "1.2.826.0.1.3680043.2.1125.31.1.1";
		device.store("STORESCU", ArchiveTestDevice.image("PAT-31", "Commit^Carl", "1.2.826.0.1.3680043.2.1125.31", "1.2.826.0.1.3680043.2.1125.31.1", iuid));
		ActiveAssociation aa = device.open("STORESCU", LE, UIDs.StorageCommitmentPushModel);
		Dataset ds = of.newDataset();
		ds.putUI(Tags.TransactionUID, "1.2.826.0.1.3680043.2.1125.31.9");
		DcmElement sq = ds.putSQ(Tags.RefSOPSeq);
		// Two references of the same class are sent: one stored and one unknown. This makes the
		// archive report a mixed result.
		for (String uid : new String[] { iuid, "1.2.826.0.1.3680043.2.1125.31.404" }) {
			Dataset item = sq.addNewItem();
			item.putUI(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
			item.putUI(Tags.RefSOPInstanceUID, uid);
		}
		Command c = of.newCommand().initNActionRQ(aa.getAssociation().nextMsgID(), UIDs.StorageCommitmentPushModel,
				UIDs.StorageCommitmentPushModelSOPInstance, 1);
		// Status 0 here only means the N-ACTION was accepted. The commitment result comes
		// afterwards as an N-EVENT-REPORT that the archive sends to the requestor's port.
		assertEquals(0, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);

		// The report arrives on an association the archive opens to STORESCU's port, which is why
		// the requestor peer receives it and not the association used above.
		DicomPeer.Received r = requestor.await(Command.N_EVENT_REPORT_RQ, UIDs.StorageCommitmentPushModel);
		assertNotNull("N-EVENT-REPORT to the requestor", r);
		assertEquals("SPIRIT_ARCHIVE", r.calling);
		assertEquals(2, r.command.getInt(Tags.EventTypeID, -1)); // some failures
		assertEquals("1.2.826.0.1.3680043.2.1125.31.9", r.dataset.getString(Tags.TransactionUID));
		// Only the stored instance may appear among the committed references, and the count check
		// below makes sure it is the only one.
		assertEquals(iuid, r.dataset.getItem(Tags.RefSOPSeq).getString(Tags.RefSOPInstanceUID));
		assertEquals(1, r.dataset.get(Tags.RefSOPSeq).countItems());
		Dataset failed = r.dataset.getItem(Tags.FailedSOPSeq);
		assertEquals("1.2.826.0.1.3680043.2.1125.31.404", failed.getString(Tags.RefSOPInstanceUID));
		// Per the DICOM standard, failure reason 0x0112 means no such object instance, which
		// matches the never-stored UID.
		assertEquals(0x0112, failed.getInt(Tags.FailureReason, -1));
	}

	/**
	 * N-CREATE and N-SET are forwarded to the group's MPPS destination, one association each (the
	 * peer takes one at a time, so the first must be released); an N-CREATE without its Type 1
	 * attributes is refused.
	 */
	@Test
	public void mppsForwarded() throws Exception {
		String iuid = "1.2.826.0.1.3680043.2.1125.32.1";
		ActiveAssociation aa = device.open("MODALITY1", LE, MPPS);
		Dataset ds = of.newDataset();
		// Every required attribute is set except Modality, so the first N-CREATE is missing
		// exactly one Type 1 attribute.
		ds.putSQ(Tags.ScheduledStepAttributesSeq).addNewItem().putUI(Tags.StudyInstanceUID, "1.2.826.0.1.3680043.2.1125.32");
		ds.putLO(Tags.PatientID, "PAT-32");
		ds.putSH(Tags.PPSID, "PPS32");
		ds.putAE(Tags.PerformedStationAET, "MODALITY1");
		ds.putDA(Tags.PPSStartDate, "20240102");
		ds.putTM(Tags.PPSStartTime, "101500");
		ds.putCS(Tags.PPSStatus, "IN PROGRESS");
		Command c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), MPPS, iuid);
		// 0x0110 is the DICOM processing-failure status. The refused N-CREATE leaves the instance
		// uncreated, which lets the next request reuse the same SOP instance UID.
		assertEquals("without Modality", 0x0110, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		// Adding Modality to the same dataset makes the second N-CREATE complete.
		ds.putCS(Tags.Modality, "OT");
		c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), MPPS, iuid);
		assertEquals(0, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		Dataset set = of.newDataset();
		set.putCS(Tags.PPSStatus, "COMPLETED");
		set.putDA(Tags.PPSEndDate, "20240102");
		set.putTM(Tags.PPSEndTime, "103000");
		set.putSQ(Tags.PerformedSeriesSeq).addNewItem().putUI(Tags.SeriesInstanceUID, "1.2.826.0.1.3680043.2.1125.32.1");
		// The N-SET addresses the instance UID accepted by the N-CREATE and carries the completion
		// values.
		c = of.newCommand().initNSetRQ(aa.getAssociation().nextMsgID(), MPPS, iuid);
		assertEquals(0, aa.invoke(af.newDimse(1, c, set)).get().getCommand().getStatus());
		// The association is released before the peer is read, so the archive has received and
		// processed both requests.
		aa.release(true);

		DicomPeer.Received create = mppsPeer.await(Command.N_CREATE_RQ, MPPS);
		assertNotNull("forwarded N-CREATE", create);
		assertEquals(iuid, create.command.getAffectedSOPInstanceUID());
		assertEquals("IN PROGRESS", create.dataset.getString(Tags.PPSStatus));
		assertEquals("PPS32", create.dataset.getString(Tags.PPSID));
		// The accepted N-CREATE is the only one carrying Modality OT, so this tells it apart from
		// the refused one.
		assertEquals("the accepted N-CREATE, not the refused one", "OT", create.dataset.getString(Tags.Modality));
		// Asserts that the private element 0009,0010 is absent from the forwarded dataset.
		assertNull("private action tag removed", create.dataset.getString(0x00090010));
		DicomPeer.Received setRq = mppsPeer.await(Command.N_SET_RQ, MPPS);
		assertNotNull("forwarded N-SET", setRq);
		assertEquals(iuid, setRq.command.getRequestedSOPInstanceUID());
		assertEquals("COMPLETED", setRq.dataset.getString(Tags.PPSStatus));
	}

	/** An IAN (N-CREATE) goes on as IAN, an SCN (C-STORE) as SCN. */
	@Test
	public void ianAndScnForwarded() throws Exception {
		// Both classes share one association. Context ID 1 carries the IAN and context ID 3 the
		// SCN below, and these IDs must match the order device.open proposes them in.
		ActiveAssociation aa = device.open("MODALITY1", LE, IAN, SCN);
		Command c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), IAN, "1.2.826.0.1.3680043.2.1125.33.8");
		assertEquals(0, aa.invoke(af.newDimse(1, c, notification("1.2.826.0.1.3680043.2.1125.33.8"))).get().getCommand().getStatus());
		// The SCN goes out as a C-STORE whose dataset is the same notification structure built for
		// the IAN.
		c = of.newCommand().initCStoreRQ(aa.getAssociation().nextMsgID(), SCN, "1.2.826.0.1.3680043.2.1125.33.9", Command.MEDIUM);
		assertEquals(0, aa.invoke(af.newDimse(3, c, notification("1.2.826.0.1.3680043.2.1125.33.9"))).get().getCommand().getStatus());
		aa.release(true);

		DicomPeer.Received ian = forwardPeer.await(Command.N_CREATE_RQ, IAN);
		assertNotNull("forwarded IAN", ian);
		assertEquals("1.2.826.0.1.3680043.2.1125.33", ian.dataset.getString(Tags.StudyInstanceUID));
		// Walks the first Referenced Series item, then its first Referenced SOP item, to the
		// availability set by notification().
		assertEquals("ONLINE", ian.dataset.getItem(Tags.RefSeriesSeq).getItem(Tags.RefSOPSeq).getString(Tags.InstanceAvailability));
		DicomPeer.Received scn = forwardPeer.await(Command.C_STORE_RQ, SCN);
		assertNotNull("forwarded SCN", scn);
		assertEquals("1.2.826.0.1.3680043.2.1125.33.9", scn.dataset.getString(Tags.SOPInstanceUID));
	}

	/** An IAN telling an instance UNAVAILABLE makes the archive delete the study (rows and files), and is forwarded. */
	@Test
	public void ianUnavailableDeletesStudy() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.35";
		// The study is stored first, so the UNAVAILABLE notice has something to delete.
		device.store("STORESCU", ArchiveTestDevice.image("PAT-35", "Gone^Gus", sty, sty + ".1", sty + ".1.1"));
		ActiveAssociation aa = device.open("MODALITY1", LE, IAN);
		// The notification names only instance sty.1.1, marked UNAVAILABLE.
		Dataset ds = notification("1.2.826.0.1.3680043.2.1125.35.8", sty, "UNAVAILABLE");
		Command c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), IAN, "1.2.826.0.1.3680043.2.1125.35.8");
		assertEquals(0, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);
		// device.one returns the first column as text, so the counts are compared as the string
		// "0".
		assertEquals("0", device.one("SELECT COUNT(*) FROM STY WHERE STY_UID = '" + sty + "'"));
		assertEquals("0", device.one("SELECT COUNT(*) FROM INS WHERE INS_UID = '" + sty + ".1.1'"));
		// Walks the whole work folder for any file named by the instance UID. No match means the
		// stored file was removed as well as its rows.
		try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(device.work().toPath())) {
			assertEquals(0, w.filter(p -> p.getFileName().toString().equals(sty + ".1.1")).count());
		}
		// The notification is still forwarded after the deletion.
		DicomPeer.Received ian = forwardPeer.await(Command.N_CREATE_RQ, IAN);
		assertNotNull("IAN forwarded", ian);
		assertEquals(sty, ian.dataset.getString(Tags.StudyInstanceUID));
	}

	/** An IAN telling one instance UNAVAILABLE and another ONLINE leaves the ONLINE one stored. */
	@Test
	public void ianPartlyUnavailableKeepsAvailableInstance() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.36";
		// Two instances in the same series are stored; only sty.1.1 is declared unavailable below.
		device.store("STORESCU", ArchiveTestDevice.image("PAT-36", "Halb^Hanna", sty, sty + ".1", sty + ".1.1"),
				ArchiveTestDevice.image("PAT-36", "Halb^Hanna", sty, sty + ".1", sty + ".1.2"));
		ActiveAssociation aa = device.open("MODALITY1", LE, IAN);
		Dataset ds = notification("1.2.826.0.1.3680043.2.1125.36.8", sty, "UNAVAILABLE");
		// Appends a second item to the same series' Referenced SOP Sequence, so one notification
		// holds one UNAVAILABLE and one ONLINE instance.
		Dataset online = ds.getItem(Tags.RefSeriesSeq).get(Tags.RefSOPSeq).addNewItem();
		online.putUI(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
		online.putUI(Tags.RefSOPInstanceUID, sty + ".1.2");
		online.putCS(Tags.InstanceAvailability, "ONLINE");
		online.putAE(Tags.RetrieveAET, "SPIRIT_ARCHIVE");
		Command c = of.newCommand().initNCreateRQ(aa.getAssociation().nextMsgID(), IAN, "1.2.826.0.1.3680043.2.1125.36.8");
		assertEquals(0, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);
		// Only checks that the ONLINE instance survives; it does not check the removal of the
		// UNAVAILABLE one.
		assertEquals("the ONLINE instance stays", "1", device.one("SELECT COUNT(*) FROM INS WHERE INS_UID = '" + sty + ".1.2'"));
		DicomPeer.Received ian = forwardPeer.await(Command.N_CREATE_RQ, IAN);
		assertNotNull("IAN forwarded", ian);
		assertEquals(sty, ian.dataset.getString(Tags.StudyInstanceUID));
	}

	/**
	 * Defaults to study 1.2.826.0.1.3680043.2.1125.33 and availability ONLINE.
	 */
	private static Dataset notification(String iuid) {
		return notification(iuid, "1.2.826.0.1.3680043.2.1125.33", "ONLINE");
	}

	/**
	 * Builds a notification with one series and one instance. The series is always sty + ".1" and
	 * the instance sty + ".1.1", whatever iuid is; iuid only becomes the notification's own SOP
	 * Instance UID. Example: notification("…33.8") gives study …33, series …33.1 and instance
	 * …33.1.1, marked ONLINE.
	 */
	private static Dataset notification(String iuid, String sty, String availability) {
		Dataset ds = of.newDataset();
		ds.putUI(Tags.SOPInstanceUID, iuid);
		ds.putUI(Tags.StudyInstanceUID, sty);
		ds.putLO(Tags.PatientID, "PAT-33");
		Dataset ser = ds.putSQ(Tags.RefSeriesSeq).addNewItem();
		ser.putUI(Tags.SeriesInstanceUID, sty + ".1");
		Dataset ins = ser.putSQ(Tags.RefSOPSeq).addNewItem();
		ins.putUI(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ins.putUI(Tags.RefSOPInstanceUID, sty + ".1.1");
		ins.putCS(Tags.InstanceAvailability, availability);
		ins.putAE(Tags.RetrieveAET, "SPIRIT_ARCHIVE");
		return ds;
	}

	/** A C-MOVE that the archive forwards to its one retrieve destination, which is down, is answered with a failure. */
	@Test
	public void moveForwardDestinationDown() throws Exception {
		// Calling as RETR_SCU selects the CALLING_FORWARD rule added in start(), so this C-MOVE is
		// passed on to RETR_PEER.
		ActiveAssociation aa = device.open("RETR_SCU", LE, UIDs.StudyRootQueryRetrieveInformationModelMOVE);
		Dataset keys = of.newDataset();
		keys.putCS(Tags.QueryRetrieveLevel, "STUDY");
		keys.putUI(Tags.StudyInstanceUID, "1.2.826.0.1.3680043.2.1125.37");
		Command c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE, Command.MEDIUM,
				"MOVE_DEST");
		// 0x0110 is the processing-failure status, returned because RETR_PEER cannot be reached.
		assertEquals(0x0110, aa.invoke(af.newDimse(1, c, keys)).get().getCommand().getStatus());
		aa.release(true);
	}

	/** The GPWL SCP answers every query with success and no match. */
	@Test
	public void generalPurposeWorklist() throws Exception {
		ActiveAssociation aa = device.open("WORKSTATION", LE, GPWL);
		Dataset keys = of.newDataset();
		keys.putLO(Tags.PatientID, "PAT-31");
		// A null PatientName asks for the value to be returned without matching on it.
		keys.putPN(Tags.PatientName, (String) null);
		FutureRSP f = aa.invoke(af.newDimse(1, of.newCommand().initCFindRQ(aa.getAssociation().nextMsgID(), GPWL, Command.MEDIUM), keys));
		assertEquals(0, f.get().getCommand().getStatus());
		// No pending responses means no matches, even though the final status is success.
		assertEquals(0, f.listPending().size());
		aa.release(true);
	}

	/**
	 * C-FIND on study and image level from the stored images, C-MOVE of the study to MOVE_DEST and to an unknown AE;
	 * an object of the study with Issuer of Patient ID but no Patient ID is stored below the study's patient and forwarded;
	 * two new studies without Patient ID (same issuer) keep two patients, a further object of each goes below its study's;
	 * so do two such studies sent in one association, two objects each; a new study's object without Patient ID, then
	 * one with, in one association stay one study (C-FIND answers once, C-MOVE sends both).
	 */
	@Test
	public void queryAndRetrieve() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.34";
		// Two images of one patient in two series, .1 and .2.
		device.store("STORESCU", ArchiveTestDevice.image("PAT-34", "Query^Quinn", sty, sty + ".1", sty + ".1.1"),
				ArchiveTestDevice.image("PAT-34", "Query^Quinn", sty, sty + ".2", sty + ".2.1"));
		// PatientID is removed so the element is absent, and only Issuer of Patient ID is left.
		Dataset noId = ArchiveTestDevice.image(null, "Query^Quinn", sty, sty + ".1", sty + ".1.2");
		noId.remove(Tags.PatientID);
		noId.putLO(Tags.IssuerOfPatientID, "HOSP");
		device.store("STORESCU", noId);
		// Expected 1|1|2|2: the object without an ID joins the existing patient, study and series
		// .1, so the counts stay at one patient, one study and two series. COUNT(FLOC_PK) over the
		// LEFT JOIN counts file-location rows per series, which gives 2 here.
		assertEquals("patients|studies|series|file locations", "1|1|2|2",
				device.one("SELECT COUNT(DISTINCT PAT_PK) || '|' || COUNT(DISTINCT STY_PK) || '|' || COUNT(DISTINCT SER_PK) || '|' || COUNT(FLOC_PK) "
						+ "FROM SER JOIN STY ON SER_STYPK = STY_PK JOIN PAT ON STY_PATPK = PAT_PK LEFT JOIN FLOC ON FLOC_SERPK = SER_PK "
						+ "WHERE STY_UID = '" + sty + "'"));
		DicomPeer.Received fw;
		// Skips forwards left over from earlier stores until the object without an ID arrives;
		// null means nothing more was received.
		while ((fw = forwardPeer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage)) != null
				&& !(sty + ".1.2").equals(fw.command.getAffectedSOPInstanceUID()));
		assertNotNull("the object without Patient ID forwarded", fw);
		// Four studies, each listed twice. Entries 0–3 are sent one per association, entries 4–7
		// in one association. The index i ends every instance UID, so each entry is a distinct
		// instance: i = 2 gives study sty.5 and instance sty.5.1.2.
		String[][] orphans = { { ".5", "Waise^Olga" }, { ".6", "Fremd^Fritz" }, { ".5", "Waise^Olga" }, { ".6", "Fremd^Fritz" },
				{ ".7", "Sieben^Sina" }, { ".8", "Acht^Arno" }, { ".7", "Sieben^Sina" }, { ".8", "Acht^Arno" } };
		Dataset[] oneAssoc = new Dataset[4];
		for (int i = 0; i < orphans.length; i++) {
			Dataset ds = ArchiveTestDevice.image(null, orphans[i][1], sty + orphans[i][0], sty + orphans[i][0] + ".1", sty + orphans[i][0] + ".1." + i);
			ds.remove(Tags.PatientID);
			ds.putLO(Tags.IssuerOfPatientID, "HOSP");
			if (i < 4)
				device.store("STORESCU", ds);
			else
				oneAssoc[i - 4] = ds;
		}
		// Sends the four collected datasets in a single association.
		device.store("STORESCU", oneAssoc);
		// Each of the four patients must own exactly 2 instances. The two studies without a
		// Patient ID in each batch therefore stay separate patients, and each second object lands
		// under its study's patient. string_agg ordered by name makes the result string
		// independent of row order.
		assertEquals("patient|its instances", "Acht^Arno|2;Fremd^Fritz|2;Sieben^Sina|2;Waise^Olga|2", device.one("SELECT string_agg(n, ';' ORDER BY n) FROM (SELECT "
				+ "MIN(PAT_FAMILYNAME || '^' || PAT_GIVENNAME) || '|' || COUNT(INS_PK) n FROM PAT JOIN STY ON STY_PATPK = PAT_PK JOIN SER ON SER_STYPK = STY_PK "
				+ "JOIN INS ON INS_SERPK = SER_PK WHERE STY_UID IN ('" + sty + ".5', '" + sty + ".6', '" + sty + ".7', '" + sty + ".8') GROUP BY PAT_PK) p"));
		ActiveAssociation aa = device.open("STORESCU", LE, UIDs.StudyRootQueryRetrieveInformationModelFIND,
				UIDs.StudyRootQueryRetrieveInformationModelMOVE);

		Dataset keys = of.newDataset();
		keys.putCS(Tags.QueryRetrieveLevel, "STUDY");
		keys.putLO(Tags.PatientID, "PAT-34");
		keys.putPN(Tags.PatientName, (String) null);
		keys.putUI(Tags.StudyInstanceUID, (String) null);
		// One pending response per matching study.
		List<Dimse> l = find(aa, keys);
		assertEquals(1, l.size());
		assertEquals(sty, l.get(0).getDataset().getString(Tags.StudyInstanceUID));
		assertEquals("Query^Quinn", l.get(0).getDataset().getString(Tags.PatientName));
		assertEquals("SPIRIT_ARCHIVE", l.get(0).getDataset().getString(Tags.RetrieveAET));

		keys = of.newDataset();
		keys.putCS(Tags.QueryRetrieveLevel, "IMAGE");
		keys.putUI(Tags.StudyInstanceUID, sty);
		keys.putUI(Tags.SeriesInstanceUID, sty + ".2");
		keys.putUI(Tags.SOPInstanceUID, (String) null);
		l = find(aa, keys);
		assertEquals(1, l.size());
		assertEquals(sty + ".2.1", l.get(0).getDataset().getString(Tags.SOPInstanceUID));

		keys = of.newDataset();
		keys.putCS(Tags.QueryRetrieveLevel, "STUDY");
		keys.putUI(Tags.StudyInstanceUID, sty);
		Command c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE,
				Command.MEDIUM, "MOVE_DEST");
		Command rsp = aa.invoke(af.newDimse(3, c, keys)).get().getCommand();
		assertEquals(0, rsp.getStatus());
		// 3 completed sub-operations: .1.1, .2.1 and the object without an ID, .1.2.
		assertEquals(3, rsp.getInt(Tags.NumberOfCompletedSubOperations, -1));
		// Three C-STOREs are awaited. The first is kept for the checks, the second is consumed and
		// the third must not be null.
		DicomPeer.Received a = moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage);
		moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage);
		assertNotNull(moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage));
		assertEquals("Query^Quinn", a.dataset.getString(Tags.PatientName));
		assertEquals("STORESCU", a.command.getString(Tags.MoveOriginatorAET));

		c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE, Command.MEDIUM,
				"NOBODY");
		// 0xA801 is the DICOM status for an unknown move destination.
		assertEquals(0xA801, aa.invoke(af.newDimse(3, c, keys)).get().getCommand().getStatus());
		// Indices 0, 1, 4 and 5 are the first entries of studies .5, .6, .7 and .8. Each move must
		// send that study's two instances, both under its own patient name.
		for (int i : new int[] { 0, 1, 4, 5 }) {
			keys.putUI(Tags.StudyInstanceUID, sty + orphans[i][0]);
			c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE, Command.MEDIUM,
					"MOVE_DEST");
			assertEquals(2, aa.invoke(af.newDimse(3, c, keys)).get().getCommand().getInt(Tags.NumberOfCompletedSubOperations, -1));
			assertEquals(orphans[i][1], moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage).dataset.getString(Tags.PatientName));
			assertEquals(orphans[i][1], moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage).dataset.getString(Tags.PatientName));
		}
		// Study .9 starts with an object without an ID, followed in the same association by one
		// with ID PAT-47.
		Dataset first = ArchiveTestDevice.image(null, "Dreissig^Dana", sty + ".9", sty + ".9.1", sty + ".9.1.1");
		first.remove(Tags.PatientID);
		first.putLO(Tags.IssuerOfPatientID, "HOSP");
		Dataset withId = ArchiveTestDevice.image("PAT-47", "Dreissig^Dana", sty + ".9", sty + ".9.1", sty + ".9.1.2");
		withId.putLO(Tags.IssuerOfPatientID, "HOSP");
		device.store("STORESCU", first, withId);
		keys.putUI(Tags.StudyInstanceUID, sty + ".9");
		// A single study match shows the two objects were not split into two studies.
		assertEquals(1, find(aa, keys).size());
		c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE, Command.MEDIUM, "MOVE_DEST");
		assertEquals(2, aa.invoke(af.newDimse(3, c, keys)).get().getCommand().getInt(Tags.NumberOfCompletedSubOperations, -1));
		assertEquals("Dreissig^Dana", moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage).dataset.getString(Tags.PatientName));
		assertEquals("Dreissig^Dana", moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage).dataset.getString(Tags.PatientName));
		// Two objects of study .10 are sent on separate associations, first naming patient P50,
		// then P51.
		for (int p = 50; p <= 51; p++) { // a stored study's next object names another patient
			Dataset ds = ArchiveTestDevice.image("P" + p, "Fuenfzig^Fiona", sty + ".10", sty + ".10.1", sty + ".10.1." + p);
			ds.putLO(Tags.IssuerOfPatientID, "HOSP");
			device.store("STORESCU", ds);
		}
		// Only P51 comes back, so after the second object the study belongs to the patient it
		// named.
		assertEquals("P51", device.one("SELECT string_agg(PAT_PATID, ',') FROM PAT JOIN STY ON STY_PATPK = PAT_PK WHERE STY_UID = '" + sty + ".10'"));
		keys.putUI(Tags.StudyInstanceUID, sty + ".10");
		assertEquals(1, find(aa, keys).size());
		c = of.newCommand().initCMoveRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelMOVE, Command.MEDIUM, "MOVE_DEST");
		rsp = aa.invoke(af.newDimse(3, c, keys)).get().getCommand();
		assertEquals(0, rsp.getStatus());
		assertEquals(2, rsp.getInt(Tags.NumberOfCompletedSubOperations, -1));
		// The first C-STORE is consumed; the second must arrive for the move's two sub-operations.
		moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage);
		assertNotNull(moveDest.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage));
		// Drains the forward peer until the second object of study .10 appears.
		while ((fw = forwardPeer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage)) != null
				&& !(sty + ".10.1.51").equals(fw.command.getAffectedSOPInstanceUID()));
		assertNotNull("the object of the moved study forwarded", fw);
		aa.release(true);
	}

	/**
	 * Asserts the final C-FIND status is success and returns the pending responses, one per match.
	 */
	private static List<Dimse> find(ActiveAssociation aa, Dataset keys) throws Exception {
		Command c = of.newCommand().initCFindRQ(aa.getAssociation().nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelFIND, Command.MEDIUM);
		FutureRSP f = aa.invoke(af.newDimse(1, c, keys));
		assertEquals(0, f.get().getCommand().getStatus());
		return f.listPending();
	}
}
