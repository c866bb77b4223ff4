/*
 * Starts the archive with extra forward groups, container groups and an IAN rule, and sets up
 * receivers on loopback: DicomPeers, an HTTP server for system reports, and a HAPI MLLP server for
 * HL7 v2. Each test creates forward orders either through DICOM traffic or by inserting orders
 * directly, then waits on the PFW table until the orders of that type are gone. The received
 * messages are then checked at the matching receiver. The peers that relay storage commitment
 * answer back to the archive's port, which is why start reads that port before creating them.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.handler.proxy.ProxyHl7V2FwHandler;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.log.base.Action;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

/**
 * The forward queue of the started archive with one order of each kind against peers on loopback:
 * a stored image gives an image forward (IMG_FORWARD) to FORWARD_PEER, a copy into the child
 * container group (STORE_CONTAINER_FORWARD) and an IAN (CSTORE_IMG_TO_IAN); storage commitment is
 * relayed to one destination (CMT_FORWARD, answer CMT_FORW_ANSWER) or two (MULTI_CMT_FORW, answers
 * M_CMT_FORW_ANSW; MOVE_DEST and COMMIT_PEER) whose peers commit by N-EVENT-REPORT; a system report is posted over HTTP
 * (SYS_REPORT); an HL7 v2 message order of the forward handler ProxyHl7V2 goes to an MLLP peer.
 */
public class ArchiveForwardTest {

	/**
	 * Distinguished names of the device and the archive AE, used as parent entries for the added
	 * configuration.
	 */
	private static final String DEV = "cn=SpiritArchive,ou=configurations,o=spirit";
	private static final String AE = "cn=SPIRIT_ARCHIVE,cn=SpiritArchive,ou=networkAEConfigurations,o=spirit";
	private static final String IAN = "1.2.840.10008.5.1.4.33";
	private static final AssociationFactory af = AssociationFactory.getInstance();
	private static final DcmObjectFactory of = DcmObjectFactory.getInstance();

	private static ArchiveTestDevice device;
	private static DicomPeer forwardPeer, moveDest, commitPeer, stgCmtOne, stgCmtMulti;
	private static HttpServer http;
	/**
	 * Each system report is recorded as its query and body joined by "|"; HTTP server threads
	 * append while the test reads.
	 */
	private static final List<String> reports = new CopyOnWriteArrayList<String>();
	private static HL7Service mllp;
	private static int mllpPort;
	/**
	 * HL7 messages received by the MLLP server, appended on its threads.
	 */
	private static final List<Message> hl7 = new CopyOnWriteArrayList<Message>();

	/** The shipped configuration with the forward groups, containers and IAN rule of these cases. */
	public static ArchiveTestDevice configuration() throws Exception {
		return new ArchiveTestDevice()
				// FWD_PEER relays storage commitment of STGCMT_ONE, FWD_MULTI the one of STGCMT_MULTI to two AEs
				.replace("cfgElement: StgCmtDestination=\n", "cfgElement: StgCmtDestination=FORWARD_PEER\n")
				.replace("cfgElement: onlyStgCmtForward=\ncfgElement: StgCmtCalling=\n", "cfgElement: onlyStgCmtForward=IF\ncfgElement: StgCmtCalling=STGCMT_ONE\n")
				.addEntry("ou=StoreForwardGroups,ou=Forward," + DEV, "1", "forwardGroupName=FWD_MULTI", "UsedConnectConfig=DefaultConnectCfg",
						"UsedSSLConfig=no_ssl", "releaseCStoreBySendingStgCmt=false", "DirectDcmForward=false", "scnIanDestProtocol=DICOM",
						"mppsDestProtocol=DICOM", "mppsNotifyAet=", "StoreEmails=", "TxtEmails=", "CStoreDestinations=", "MppsDestinations=",
						"ScnIanDestinations=", "StgCmtDestination=MOVE_DEST,COMMIT_PEER", "onlyStoreForward=", "StoreCalling=", "onlyStgCmtForward=IF",
						"StgCmtCalling=STGCMT_MULTI", "onlyMPPSForward=", "MPPSCalling=", "onlyScnIanForward=", "ScnIanCalling=")
				.addEntry("ou=CalledForwardGroups,ou=StoreForward," + AE, "1", "usedForwardGroup=FWD_MULTI")
				.addAe("STGCMT_ONE").addAe("STGCMT_MULTI").addAe("COMMIT_PEER")
				// the AE stores into container group GROUP_A (container1), copied to GROUP_B (container2)
				.addEntry("ou=StoreContainerGroups,ou=General," + DEV, "0", "StoreContainerGroupName=GROUP_A", "ChildContainerGroup=GROUP_B",
						"ThreadGr=FWD_CONTAINER")
				.addEntry("ou=StoreContainerGroups,ou=General," + DEV, "1", "StoreContainerGroupName=GROUP_B", "ChildContainerGroup=",
						"ThreadGr=FWD_CONTAINER")
				.replace("cfgElement: StoreContainerGroup=\n", "cfgElement: StoreContainerGroup=GROUP_A\n")
				.addEntry("ou=StoreContainers,ou=General," + DEV, "1", "SeriesContainerName=container2", "SeriesContainer=archive-data/container2",
						"SeriesContainerDsc=copies", "StorageContainer=true", "UsedFlType=LTS", "ReservedDiskSpace=0", "StoreContainerGroup=GROUP_B")
				.replace("cfgElement: UsedStoreContainerImpl=ALL\n", "cfgElement: UsedStoreContainerImpl=CALLED\n")
				.addNode("ou=Store," + AE, "CalledStoreContainers")
				.addEntry("ou=CalledStoreContainers,ou=Store," + AE, "0", "UsedCalledStoreContainerGroup=GROUP_A")
				// an IAN of each stored study to FORWARD_PEER
				.addNode("ou=Forward," + DEV, "DcmImg-to-IAN")
				.addEntry("ou=DcmImg-to-IAN,ou=Forward," + DEV, "0", "DcmImg-to-IanName=IAN_PEER", "DstAets=FORWARD_PEER", "ThreadGroup=FWD_PEER",
						"AddToFlusher=false", "NotifyFwManag=true", "OnlyIf=IF", "OnlyIfCalling=")
				.addEntry("ou=DcmImgToIan,ou=Notification," + AE, "0", "UsedDcmImgToIan=IAN_PEER");
	}

	@BeforeClass
	public static void start() throws Exception {
		device = configuration();
		// The archive's own port, which the answering peers connect back to when they send
		// N-EVENT-REPORTs.
		int archive = device.port("SPIRIT_ARCHIVE");
		forwardPeer = new DicomPeer(device.port("FORWARD_PEER")).answerStgCmt(archive, "SPIRIT_ARCHIVE");
		moveDest = new DicomPeer(device.port("MOVE_DEST")).answerStgCmt(archive, "SPIRIT_ARCHIVE");
		commitPeer = new DicomPeer(device.port("COMMIT_PEER")).answerStgCmt(archive, "SPIRIT_ARCHIVE");
		// The two requestors only receive the final storage commitment reports, so they do not
		// answer anything themselves.
		stgCmtOne = new DicomPeer(device.port("STGCMT_ONE"));
		stgCmtMulti = new DicomPeer(device.port("STGCMT_MULTI"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/SpiritSystemReport/SysReportServlet", ex -> {
			reports.add(ex.getRequestURI().getQuery() + "|" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends a 200 response without a body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		HapiContext ctx = new DefaultHapiContext();
		mllpPort = ArchiveTestDevice.freePort();
		// The second argument, false, makes HAPI listen without TLS.
		mllp = ctx.newServer(mllpPort, false);
		// The wildcards register the application for every message type and trigger event; each
		// message is recorded and acknowledged.
		mllp.registerApplication("*", "*", new ReceivingApplication<Message>() {
			public Message processMessage(Message m, java.util.Map<String, Object> meta) {
				hl7.add(m);
				try {
					return m.generateACK();
				} catch (Exception e) {
					// ACK generation failures are rethrown unchecked because processMessage is
					// declared here without checked exceptions.
					throw new RuntimeException(e);
				}
			}

			public boolean canProcess(Message m) {
				return true;
			}
		});
		// Blocks until the MLLP server is running, so the handler test can send to it at once.
		mllp.startAndWait();
		device.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			device.stop();
		} finally {
			for (DicomPeer p : new DicomPeer[] { forwardPeer, moveDest, commitPeer, stgCmtOne, stgCmtMulti })
				p.close();
			http.stop(0);
			mllp.stopAndWait();
		}
	}

	/** One stored image: C-STORE to FORWARD_PEER, copy into container2, IAN to FORWARD_PEER; the orders leave the queue. */
	@Test
	public void ordersOfAStoredImage() throws Exception {
		String sty = "1.2.826.0.1.3680043.2.1125.41", iuid = sty + ".1.1";
		device.store("STORESCU", ArchiveTestDevice.image("PAT-41", "Forward^Fred", sty, sty + ".1", iuid));

		DicomPeer.Received img = forwardPeer.await(Command.C_STORE_RQ, UIDs.SecondaryCaptureImageStorage);
		assertNotNull("image forward", img);
		assertEquals(iuid, img.dataset.getString(Tags.SOPInstanceUID));
		assertEquals("Forward^Fred", img.dataset.getString(Tags.PatientName));

		// Polls until the copy into container2 has produced its file location row.
		assertEquals("container2", device.await("SELECT FLOC_NAME FROM FLOC WHERE FLOC_NAME = 'container2'", "container2"));
		String path = device.one("SELECT FLOC_PATH FROM FLOC WHERE FLOC_NAME = 'container2'");
		// The copy is expected at container root, then the location's path, then the instance UID
		// as the file name.
		assertTrue("copy in container2", new File(device.work(), "archive-data/container2/" + path + "/" + iuid).isFile());

		DicomPeer.Received ian = forwardPeer.await(Command.N_CREATE_RQ, IAN);
		assertNotNull("IAN of the stored study", ian);
		assertEquals(sty, ian.dataset.getString(Tags.StudyInstanceUID));
		Dataset ins = ian.dataset.getItem(Tags.RefSeriesSeq).getItem(Tags.RefSOPSeq);
		assertEquals(iuid, ins.getString(Tags.RefSOPInstanceUID));
		assertEquals("ONLINE", ins.getString(Tags.InstanceAvailability));
		// All three order types created by the one stored image must leave the queue.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE IN ('IMG_FORWARD', 'STORE_CONTAINER_FORWARD', 'CSTORE_IMG_TO_IAN')", "0"));
	}

	/** Storage commitment relayed to FORWARD_PEER: its answer goes back to the requestor under the requestor's transaction UID. */
	@Test
	public void storageCommitmentRelayed() throws Exception {
		String trans = "1.2.826.0.1.3680043.2.1125.42.9";
		nAction("STGCMT_ONE", trans, "1.2.826.0.1.3680043.2.1125.42.1.1");
		DicomPeer.Received relayed = forwardPeer.await(Command.N_ACTION_RQ, UIDs.StorageCommitmentPushModel);
		assertNotNull("N-ACTION relayed", relayed);
		// Toward the destination the archive uses its own transaction UID; the requestor's UID is
		// restored in the answer.
		assertNotEquals("own transaction UID towards the destination", trans, relayed.dataset.getString(Tags.TransactionUID));
		// The forwarding peer's commitment exchange with the archive must end with status 0 before
		// the requestor is answered.
		assertEquals(Integer.valueOf(0), forwardPeer.nextCommitStatus());
		DicomPeer.Received r = stgCmtOne.await(Command.N_EVENT_REPORT_RQ, UIDs.StorageCommitmentPushModel);
		assertNotNull("answer to the requestor", r);
		assertEquals(trans, r.dataset.getString(Tags.TransactionUID));
		assertEquals("1.2.826.0.1.3680043.2.1125.42.1.1", r.dataset.getItem(Tags.RefSOPSeq).getString(Tags.RefSOPInstanceUID));
		// The pattern covers both CMT_FORWARD and CMT_FORW_ANSWER orders.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE LIKE 'CMT%'", "0"));
	}

	/** Storage commitment relayed to two AEs: one answer to the requestor once both committed. */
	@Test
	public void storageCommitmentRelayedToTwo() throws Exception {
		String trans = "1.2.826.0.1.3680043.2.1125.43.9";
		nAction("STGCMT_MULTI", trans, "1.2.826.0.1.3680043.2.1125.43.1.1", "1.2.826.0.1.3680043.2.1125.43.1.2");
		// Both configured destinations receive the relayed N-ACTION.
		assertNotNull(moveDest.await(Command.N_ACTION_RQ, UIDs.StorageCommitmentPushModel));
		assertNotNull(commitPeer.await(Command.N_ACTION_RQ, UIDs.StorageCommitmentPushModel));
		DicomPeer.Received r = stgCmtMulti.await(Command.N_EVENT_REPORT_RQ, UIDs.StorageCommitmentPushModel);
		assertNotNull("answer to the requestor", r);
		assertEquals(trans, r.dataset.getString(Tags.TransactionUID));
		Set<String> refs = new HashSet<String>();
		// The references are collected into a set, so their order does not matter and duplicates
		// collapse; a size of 2 means both distinct instances are reported.
		for (int i = 0; i < r.dataset.get(Tags.RefSOPSeq).countItems(); i++)
			refs.add(r.dataset.get(Tags.RefSOPSeq).getItem(i).getString(Tags.RefSOPInstanceUID));
		assertEquals(2, refs.size());
		// The pattern matches both MULTI_CMT_FORW and M_CMT_FORW_ANSW.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE LIKE 'M%CMT%'", "0"));
	}

	/**
	 * Sends one storage commitment N-ACTION listing the given instances under the requestor's
	 * transaction UID, then releases the association. None of the instances need to be stored.
	 */
	private void nAction(String calling, String trans, String... iuids) throws Exception {
		ActiveAssociation aa = device.open(calling, new String[] { UIDs.ExplicitVRLittleEndian }, UIDs.StorageCommitmentPushModel);
		Dataset ds = of.newDataset();
		ds.putUI(Tags.TransactionUID, trans);
		DcmElement sq = ds.putSQ(Tags.RefSOPSeq);
		for (String iuid : iuids) {
			Dataset item = sq.addNewItem();
			item.putUI(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
			item.putUI(Tags.RefSOPInstanceUID, iuid);
		}
		Command c = of.newCommand().initNActionRQ(aa.getAssociation().nextMsgID(), UIDs.StorageCommitmentPushModel,
				UIDs.StorageCommitmentPushModelSOPInstance, 1);
		assertEquals(0, aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
		aa.release(true);
	}

	/** A system report order is posted to the report servlet of its destination. */
	@Test
	public void systemReportPosted() throws Exception {
		ForwardDto dto = ForwardDto.createFreshInstance();
		dto.setForwardGroup("FWD_PEER");
		dto.setForwardType("SYS_REPORT");
		// The destination is the HTTP base address followed by "^report".
		dto.setDestination("http://127.0.0.1:" + http.getAddress().getPort() + "^report");
		dto.setCalled("SPIRIT_ARCHIVE");
		dto.setCalling("SPIRIT_ARCHIVE");
		dto.setDataFile("<SysReport device=\"SpiritArchive\"/>".getBytes("UTF-8"));
		// The creation time and the UID derived from the order are both required before insertion.
		dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
		dto.setUID(Utilities.generateGUID(dto));
		dto.setRetry(0);
		dto.setOrderStatus("CREATED");
		ArrayList<ForwardDto> l = new ArrayList<ForwardDto>();
		l.add(dto);
		// The order goes straight into the forward queue, with no DICOM traffic involved.
		StoreForwardManag.insertOrders(l, new ArchiveLogMessage(new Action("TEST"), "system report"));
		// Notifying the FWD_PEER group starts processing of the inserted order.
		ForwardManag.getInstance().notify("FWD_PEER");
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE = 'SYS_REPORT'", "0"));
		assertEquals(1, reports.size());
		// The servlet is called with the request type and content type in the query, and the
		// report XML as the body.
		assertEquals("requestType=SYS_REPORT&contentType=sysReport/snd|<SysReport device=\"SpiritArchive\"/>", reports.get(0));
	}

	/** An HL7 v2 message queued for the ProxyHl7V2 handler is sent to the MLLP peer by the archive's queue. */
	@Test
	public void handlerOrderSent() throws Exception {
		// The destination is described as code items: MLLP host and port, thread group, and
		// receiving application and facility.
		CodeMap dst = new CodeMap();
		for (String[] kv : new String[][] { { "host", "127.0.0.1" }, { "port", String.valueOf(mllpPort) }, { "threadGroup", "HL7_OUT" },
				{ "recApp", "RIS" }, { "recFac", "HOSP" } })
			dst.addCodeItem(new CodeItem(kv[0], kv[1], null, null, null));
		// Segments are separated by carriage returns, as HL7 v2 requires.
		String adt = "MSH|^~\\&|HIS|HOSP|RIS|HOSP|20240102101500||ADT^A08|1|P|2.5\rEVN|A08|20240102101500\rPID|1||PAT-45^^^HOSP||Handler^Hank\r";
		ProxyHl7V2FwHandler h = (ProxyHl7V2FwHandler) FwHandlerRegistry.instance().getHandler(ProxyHl7V2FwHandler.name);
		// The message says HIS/HOSP as sender, but the checks below expect MSH-3 to be ARCHIVE and
		// MSH-4 to be SPIRIT. So these two arguments replace the sending application and facility.
		h.queueOrProcessMessage(new ArchiveLogMessage(new Action("TEST"), "hl7 order"), dst, adt.getBytes("UTF-8"), "SPIRIT", "ARCHIVE", true, null);
		// Waits until the handler's order, whose type carries the handler's name, has left the
		// queue.
		assertEquals("0", device.await("SELECT COUNT(*) FROM PFW WHERE PFW_TYPE = 'HANDLER:ProxyHl7V2'", "0"));
		assertEquals(1, hl7.size());
		Terser t = new Terser(hl7.get(0));
		assertEquals("Handler", t.get("/PID-5-1"));
		assertEquals("ARCHIVE", t.get("/MSH-3-1"));
		assertEquals("SPIRIT", t.get("/MSH-4-1"));
		assertEquals("RIS", t.get("/MSH-5-1"));
	}
}
