/*
 * Serves DICOM C-FIND and C-MOVE requests for the archive's AEs. For C-FIND it builds a
 * QRResultHandle from the identifier. If the called AE has a retrieve forward group with
 * destinations for the caller, it hands that handle to ForwardMultiCFindRsp; otherwise it runs the
 * query and returns the matches through MultiCFindRsp. C-MOVE skips the DcmServiceBase path: it
 * either passes the request to MoveForward, or finds the matching instances, opens one
 * sub-association to the destination, sends each stored file by C-STORE and writes the pending and
 * final C-MOVE responses itself. All operations on one association share one cached AssocLog.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.log.base.Action;

import config.AEData;
import config.AeDataMap;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;
import org.dcm4che.net.PresContext;

/**
 * Query/retrieve SCP of the archive (C-FIND and C-MOVE of the patient root and study root
 * information models). C-FIND answers from the database ({@link QRResultHandle},
 * {@link MultiCFindRsp}), or, if the calling AE has a retrieve forward group, from the group's
 * destinations ({@link ForwardMultiCFindRsp}). C-MOVE sends the matching instances from the store
 * containers to the move destination by C-STORE ({@link MoveResultHandle},
 * {@link FileDataSource}), answering pending responses with the sub-operation counts, or forwards
 * the move to the retrieve forward group's destinations ({@link MoveForward}).
 */
public class QRScp extends DcmServiceBase {

	/**
	 * Source of the AE settings, retrieve forward groups, socket factory and connect timeouts used
	 * by every request.
	 */
	private final DcmSrvCfg dcmSrvCfg;

	public QRScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	/**
	 * Returns a logger for one DIMSE operation. The AssocLog is stored as an association property
	 * on first use, so later requests on the same association reuse it, while each call still gets
	 * its own action named after what.
	 */
	private ArchiveLogMessage logFor(Association a, String what) {
		AssocLog assocLog = (AssocLog) a.getProperty("AssocLog");
		if (assocLog == null) {
			assocLog = new AssocLog(a);
			a.putProperty("AssocLog", assocLog);
		}
		return assocLog.getLoggerFor(new Action(what), "QRScp " + what, STLActor.CoreService,
				new STLActorInstance(a.getCallingAET() + "->" + a.getCalledAET()), a.getSocket().getInetAddress());
	}

	protected MultiDimseRsp doCFind(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
		Association a = assoc.getAssociation();
		ArchiveLogMessage log = logFor(a, "CFIND");
		try {
			Dataset rqData = rq.getDataset();
			QRResultHandle h = new QRResultHandle(rqData, a.getCalledAET(), a.getCallingAET(), dcmSrvCfg, log);
			// The query level is checked before the forward decision, so a bad level is rejected
			// even when the query would be forwarded.
			h.checkQrLevel();
			DcmSrvNetworkAeCfg ae = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(a.getCalledAET());
			RetrieveForwardGroupCfg fgr = ae.getUsedRetrieveForwardGroups(a.getCallingAET());
			// Forwarding happens only when a group exists and lists at least one destination; a
			// null or empty list falls through to the local database query.
			if (fgr != null && fgr.getListCFindCMoveDest() != null && fgr.getListCFindCMoveDest().length > 0)
				return new ForwardMultiCFindRsp(h, fgr, rqData, a.getCalledAET(), rq.getCommand().getAffectedSOPClassUID(),
						rq.getTransferSyntaxUID(), false);
			h.execute();
			return new MultiCFindRsp(h);
		} catch (DcmServiceException e) {
			log.addError("QRScp C-FIND failed", e);
			log.log();
			throw e;
		} catch (Exception e) {
			log.addError("QRScp C-FIND failed", e);
			log.log();
			// Any other failure becomes a Processing Failure status that carries the exception
			// message.
			throw new DcmServiceException(Status.ProcessingFailure, e.getMessage(), e);
		}
	}

	/** C-MOVE is answered here with its own pending and final responses; the rest as DcmServiceBase does. */
	public void process(ActiveAssociation assoc, Dimse rq) throws IOException {
		// Every command other than C-MOVE, including C-FIND, which reaches doCFind, goes through
		// the base class.
		if (rq.getCommand().getCommandField() != Command.C_MOVE_RQ) {
			super.process(assoc, rq);
			return;
		}
		Association a = assoc.getAssociation();
		ArchiveLogMessage log = logFor(a, "CMOVE");
		Command rqCmd = rq.getCommand();
		try {
			Dataset rqData = rq.getDataset();
			String dest = rqCmd.getString(Tags.MoveDestination);
			DcmSrvNetworkAeCfg ae = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(a.getCalledAET());
			RetrieveForwardGroupCfg fgr = ae.getUsedRetrieveForwardGroups(a.getCallingAET());
			if (fgr != null && fgr.getListCFindCMoveDest() != null && fgr.getListCFindCMoveDest().length > 0) {
				// MoveForward gets the association and the presentation context id and answers the
				// request itself, so nothing more is written here.
				new MoveForward(log, dcmSrvCfg, assoc, rq.pcid(), rq, rqData, fgr, dest);
				return;
			}
			move(assoc, rq, rqData, dest, log);
		} catch (Exception e) {
			log.addError("QRScp C-MOVE failed", e);
			// Any exception from forwarding or from the local move, including a refused
			// sub-association, ends in one final Processing Failure response.
			Command rsp = objFact.newCommand().initCMoveRSP(rqCmd.getMessageID(), rqCmd.getAffectedSOPClassUID(), Status.ProcessingFailure);
			String m = String.valueOf(e.getMessage());
			// The comment is cut to 64 characters, the LO value length limit; a null message is
			// written as the text null.
			rsp.putLO(Tags.ErrorComment, m.length() > 64 ? m.substring(0, 64) : m);
			a.write(assocFact.newDimse(rq.pcid(), rsp));
		} finally {
			// The log is written once per C-MOVE, on success and on failure.
			log.log();
		}
	}

	private void move(ActiveAssociation assoc, Dimse rq, Dataset rqData, String dest, ArchiveLogMessage log) throws Exception {
		Association a = assoc.getAssociation();
		Command rqCmd = rq.getCommand();
		AEData destAe;
		try {
			// An unknown destination gets its own final status and comment, and no query is run.
			destAe = AeDataMap.getAeData(dest);
		} catch (Exception e) {
			Command rsp = objFact.newCommand().initCMoveRSP(rqCmd.getMessageID(), rqCmd.getAffectedSOPClassUID(), 0xA801);
			rsp.putLO(Tags.ErrorComment, "Unknown move destination " + dest);
			a.write(assocFact.newDimse(rq.pcid(), rsp));
			return;
		}
		MoveResultHandle h = new MoveResultHandle(rqData, log, dcmSrvCfg, a.getCalledAET(), a.getCallingAET());
		h.setDest(dest);
		h.execute();
		List<InstanceDto> instances = new ArrayList<InstanceDto>();
		// Maps each SOP class UID to the transfer syntaxes to propose for it. The LinkedHashMap
		// keeps first-seen order, so presentation contexts are proposed in the order the instances
		// appear.
		Map<String, List<String>> cuids = new LinkedHashMap<String, List<String>>();
		for (Object s : h.getListSereies())
			for (InstanceDto i : ((SeriesDto) s).getInstances()) {
				instances.add(i);
				List<String> ts = cuids.get(i.getSopClassUID());
				if (ts == null) {
					ts = new ArrayList<String>();
					cuids.put(i.getSopClassUID(), ts);
				}
				for (String t : tsxOf(i))
					if (!ts.contains(t))
						ts.add(t);
			}
		log.addInfo("QRScp C-MOVE of " + instances.size() + " instances to " + destAe);
		int completed = 0, failed = 0;
		List<String> failedUids = new ArrayList<String>();
		// With no matching instances no sub-association is opened, and only a final Success
		// response with zero counts is sent.
		if (!instances.isEmpty()) {
			ActiveAssociation sub = openSub(destAe, a.getCalledAET(), cuids, log);
			try {
				for (InstanceDto ins : instances) {
					try {
						File f = fileOf(ins);
						FileDataSource src = new FileDataSource(dcmSrvCfg, ins, h, a.getCallingAET(), f);
						// Presentation context choice: first the stored file's own transfer
						// syntax, then Explicit VR Little Endian, then Implicit VR Little Endian.
						// tsxOf proposes both fallbacks for every class.
						String ts = src.getDs().getFileMetaInfo() != null ? src.getDs().getFileMetaInfo().getTransferSyntaxUID() : null;
						PresContext pc = ts == null ? null : sub.getAssociation().getAcceptedPresContext(ins.getSopClassUID(), ts);
						if (pc == null)
							pc = sub.getAssociation().getAcceptedPresContext(ins.getSopClassUID(), UIDs.ExplicitVRLittleEndian);
						if (pc == null)
							pc = sub.getAssociation().getAcceptedPresContext(ins.getSopClassUID(), UIDs.ImplicitVRLittleEndian);
						if (pc == null)
							throw new Exception("no presentation context accepted for " + ins.getSopClassUID());
						Command st = objFact.newCommand().initCStoreRQ(sub.getAssociation().nextMsgID(), ins.getSopClassUID(),
								ins.getSopInstanceUID(), Command.MEDIUM);
						st.putAE(Tags.MoveOriginatorAET, a.getCallingAET());
						st.putUS(Tags.MoveOriginatorMessageID, rqCmd.getMessageID());
						// Blocks until the destination answers this C-STORE, so instances are sent
						// one at a time.
						int status = sub.invoke(assocFact.newDimse(pc.pcid(), st, src)).get().getCommand().getStatus();
						// Success and any status of the form 0xBxxx count as completed. Any other
						// status is thrown, so the catch below counts it as failed.
						if (status == Status.Success || (status & 0xF000) == 0xB000)
							completed++;
						else
							throw new Exception("C-STORE status " + Integer.toHexString(status));
					} catch (Exception e) {
						// A missing file, an unusable context or a failed store fails only this
						// instance, and the loop goes on with the next one.
						failed++;
						failedUids.add(ins.getSopInstanceUID());
						log.addError("QRScp C-MOVE sub-operation for " + ins.getSopInstanceUID() + " failed", e);
					}
					// A pending response follows each instance while any remain. With 3 instances
					// and the first failing, it carries remaining 2, completed 0, failed 1. After
					// the last instance remaining is 0, so only the final response goes out.
					int remaining = instances.size() - completed - failed;
					if (remaining > 0) {
						Command p = objFact.newCommand().initCMoveRSP(rqCmd.getMessageID(), rqCmd.getAffectedSOPClassUID(), Status.Pending);
						counts(p, remaining, completed, failed);
						a.write(assocFact.newDimse(rq.pcid(), p));
					}
				}
			} finally {
				// The sub-association is released even when writing a pending response throws.
				sub.release(true);
			}
		}
		// No failures, which includes no instances, gives Success. All failed gives 0xA702. A mix,
		// for example 3 completed and 2 failed, gives SubOpsOneOrMoreFailures.
		int status = failed == 0 ? Status.Success : completed == 0 ? 0xA702 : Status.SubOpsOneOrMoreFailures;
		Command rsp = objFact.newCommand().initCMoveRSP(rqCmd.getMessageID(), rqCmd.getAffectedSOPClassUID(), status);
		counts(rsp, 0, completed, failed);
		Dataset ds = null;
		// The identifier listing the failed SOP Instance UIDs is attached only when something
		// failed; otherwise the final response has no dataset.
		if (!failedUids.isEmpty()) {
			ds = objFact.newDataset();
			ds.putUI(Tags.FailedSOPInstanceUIDList, failedUids.toArray(new String[failedUids.size()]));
		}
		a.write(assocFact.newDimse(rq.pcid(), rsp, ds));
	}

	/**
	 * Remaining is left out when it is zero, so the final response carries only the completed,
	 * failed and warning counts. Warnings are always written as 0.
	 */
	private static void counts(Command c, int remaining, int completed, int failed) {
		if (remaining > 0)
			c.putUS(Tags.NumberOfRemainingSubOperations, remaining);
		c.putUS(Tags.NumberOfCompletedSubOperations, completed);
		c.putUS(Tags.NumberOfFailedSubOperations, failed);
		c.putUS(Tags.NumberOfWarningSubOperations, 0);
	}

	/**
	 * Splits the instance's comma-separated transfer syntax list, drops blank entries and appends
	 * the two Little Endian syntaxes if they are absent. For example, a null list gives just
	 * Explicit, then Implicit VR Little Endian.
	 */
	private static List<String> tsxOf(InstanceDto i) {
		List<String> l = new ArrayList<String>();
		if (i.getTsxList() != null)
			for (String t : i.getTsxList().split(","))
				if (t.trim().length() > 0)
					l.add(t.trim());
		if (!l.contains(UIDs.ExplicitVRLittleEndian))
			l.add(UIDs.ExplicitVRLittleEndian);
		if (!l.contains(UIDs.ImplicitVRLittleEndian))
			l.add(UIDs.ImplicitVRLittleEndian);
		return l;
	}

	/** the stored file of an instance (first file location of its series holding it) */
	private static File fileOf(InstanceDto ins) throws Exception {
		SeriesDto ser = ins.getSeries();
		for (FileLocationDto fl : ser.getFileLocations()) {
			// When the instance names file locations, a named location whose name does not occur
			// in that list is skipped. A location without a name, or an instance with an empty
			// list, tries every location.
			if (ins.getFlList() != null && ins.getFlList().length() > 0 && fl.getFlName() != null && ins.getFlList().indexOf(fl.getFlName()) < 0)
				continue;
			File f = fl.toFile(ins.getSopInstanceUID());
			// The first location holding an existing file wins. If none does, the exception marks
			// this instance's sub-operation as failed.
			if (f.exists())
				return f;
		}
		throw new Exception("no stored file for instance " + ins.getSopInstanceUID());
	}

	private ActiveAssociation openSub(AEData dest, String calling, Map<String, List<String>> cuids, ArchiveLogMessage log) throws Exception {
		Socket s;
		DcmSrvSocketFac fac = dcmSrvCfg.getDcmSrvSocketFac();
		// A configured socket factory builds the connection to the destination; otherwise a plain
		// TCP socket to its host and port is used.
		if (fac != null)
			s = fac.createSocket(dest, log);
		else
			s = new Socket(dest.getHostName(), dest.getPort());
		Association sub = assocFact.newRequestor(s);
		// A non-positive configured accept timeout falls back to 5000 ms.
		sub.setAcTimeout(dcmSrvCfg.getConnectSettings().getAcTimout() > 0 ? dcmSrvCfg.getConnectSettings().getAcTimout() : 5000);
		sub.setDimseTimeout(dcmSrvCfg.getConnectSettings().getDimseTimeout());
		AAssociateRQ rq = assocFact.newAAssociateRQ();
		rq.setCalledAET(dest.getAet());
		rq.setCallingAET(calling);
		// One presentation context per pair of SOP class and transfer syntax, each offering a
		// single syntax, so the accepted context fixes the syntax used.
		for (Map.Entry<String, List<String>> e : cuids.entrySet())
			for (String ts : e.getValue())
				rq.addPresContext(assocFact.newPresContext(rq.nextPCID(), e.getKey(), new String[] { ts }));
		PDU pdu = sub.connect(rq);
		// A reject, or any PDU other than an accept, stops the move; the exception reaches
		// process, which sends Processing Failure.
		if (!(pdu instanceof AAssociateAC))
			throw new Exception("Move destination " + dest + " refused the association: " + pdu);
		ActiveAssociation aa = assocFact.newActiveAssociation(sub, null);
		// Started before the first invoke, so the destination's C-STORE responses are read.
		aa.start();
		return aa;
	}
}
