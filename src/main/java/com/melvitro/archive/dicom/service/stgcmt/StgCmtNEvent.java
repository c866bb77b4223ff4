/*
 * Handles a Storage Commitment N-EVENT-REPORT. It checks the command and dataset, then finds the
 * single forward order waiting for an answer under the report's Transaction UID. It then either
 * stores the report in that order for later forwarding or sends it straight on over a new
 * association and deletes the order. handleNEvent does the checks and logging, builds a
 * StoreForwardManag, and passes it to handleScuResultOrder, which chooses between the order path
 * and directAnswer. Failures become a DcmServiceException carrying a DICOM status. The dcmSrvCfg
 * field is set by handleNEvent and read by directAnswer, so handleNEvent must run first.
 */
package com.melvitro.archive.dicom.service.stgcmt;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.StgCmtScpReslutSend;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class StgCmtNEvent {

    /**
     * Assigned on every handleNEvent call and read later by directAnswer for the socket factory
     * and connect settings; StgCmtScp creates a new instance for each report.
     */
    private DcmSrvCfg dcmSrvCfg = null;

    public void handleNEvent(ActiveAssociation assoc, Dimse rq, Command rspCmd, DcmSrvCfg dcmSrvCfg) throws IOException,
                                                                                         DcmServiceException {
        this.dcmSrvCfg = dcmSrvCfg;
        ArchiveLogMessage log = null;
        try {
            Command cmd = rq.getCommand();
            Dataset ds = rq.getDataset();
            String uid = ds.getString(Tags.TransactionUID);
            // The AssocLog is cached as an association property, so every report on the same
            // association shares one logger; it is created on first use.
            AssocLog assocLog = (AssocLog)assoc.getAssociation().getProperty("AssocLog");
            if (assocLog == null) {
                assocLog = new AssocLog(assoc.getAssociation());
                assoc.getAssociation().putProperty("AssocLog", assocLog);
            }
            log = assocLog.getLoggerFor(Action.STGCMT_NEVENT_REPORT, "TransUid = " + uid, STLActor.StgCmtSCP,
                                        new STLActorInstance(assoc.getAssociation().getCallingAET() + "->" +
                    assoc.getAssociation().getCalledAET()),
                                        assoc.getAssociation().getSocket().getInetAddress());
            // stl() may be null, so the structured log part is only started when it exists; the
            // finally block stops it under the same condition.
            if (log.stl() != null) {
                log.stl().contextID(uid);
                log.stl().startPart("handle", "NEvent");
            }
            log.addInfo("StgCmtScp.doNEventReport ");
            // The full dataset dump is only built when FINE logging or structured debug logging
            // would take it.
            if (log.shouldLog(Level.FINE) || (log.stl() != null && log.stl().shouldLog().debug())) {
                log.bufferDebug(Util.getDsDump(ds, log).toString(), "StgCmtNEventReport");
            }
            // Only the well-known Storage Commitment Push Model SOP Instance is accepted as the
            // affected instance; any other value is rejected with No Such Object Instance.
            if (!UIDs.StorageCommitmentPushModelSOPInstance.equals(cmd.getAffectedSOPInstanceUID())) {
                log.addError("Status.NoSuchObjectInstance",
                             new StringBuffer("!UIDs.StorageCommitmentPushModelSOPInstance.equals(cmd.getAffectedSOPInstanceUID()"));
                throw new DcmServiceException(Status.NoSuchObjectInstance);
            }
            // Event type 1 requires the Referenced SOP Sequence and forbids the Failed one; type 2
            // requires the Failed SOP Sequence and leaves the Referenced one optional. A missing
            // EventTypeID reads as -1 and ends in NoSuchEventType.
            int eventID = cmd.getInt(Tags.EventTypeID, -1);
            DcmElement refSOPSeq = ds.get(Tags.RefSOPSeq);
            DcmElement failedSOPSeq = ds.get(Tags.FailedSOPSeq);
            if (eventID == 1) {
                if (refSOPSeq == null) {
                    log.addError("Status.MissingAttributeValue",
                                 new StringBuffer("Missing Referenced SOP Sequence (0008,1199)"));
                    throw new DcmServiceException(Status.MissingAttributeValue,
                                                  "Missing Referenced SOP Sequence (0008,1199) ");
                }
                if (failedSOPSeq != null) {
                    log.addError("Status.InvalidArgumentValue",
                                 new StringBuffer("Unexpected Failed SOP Sequence (0008,1198)"));
                    throw new DcmServiceException(Status.InvalidArgumentValue,
                                                  "Unexpected Failed SOP Sequence (0008,1198) ");
                }
            } else if (eventID == 2) {
                if (failedSOPSeq == null) {
                    log.addError("Status.MissingAttributeValue",
                                 new StringBuffer("Missing Failed SOP Sequence (0008,1198)"));
                    throw new DcmServiceException(Status.MissingAttributeValue,
                                                  "Missing Failed SOP Sequence (0008,1198) ");
                }
            } else {
                log.addError("Status.NoSuchEventType", new StringBuffer("EventTypeID:" + eventID));
                throw new DcmServiceException(Status.NoSuchEventType, "EventTypeID:" + eventID);
            }
            // Checked only after the event type, so the uid used above for logging may still be
            // null; vm <= 0 covers both an absent and an empty value.
            if (ds.vm(Tags.TransactionUID) <= 0) {
                log.addError("Status.MissingAttributeValue",
                             new StringBuffer("Missing Transaction UID (0008,1195) "));
                throw new DcmServiceException(Status.MissingAttributeValue,
                                              "Missing Transaction UID (0008,1195) ");
            }
            // Null sequences are skipped; the first item missing a required attribute aborts with
            // Missing Attribute Value.
            checkRefSopSeq(refSOPSeq, false, log, ds.getSpecificCharacterSet());
            checkRefSopSeq(failedSOPSeq, true, log, ds.getSpecificCharacterSet());
            try {

                Association a = assoc.getAssociation();
                // The network AE config for the called AE supplies the store-forward groups used
                // for the calling AE; the manager built here later decides whether a direct
                // destination exists.
                DcmSrvNetworkAeCfg nwAeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(a.getCalledAET());
                StoreForwardManag forwardManag = new StoreForwardManag("CMT_FORWARD", a.getCalledAET(),
                                                                       a.getCallingAET(),
                                                                       nwAeCfg.getUsedStoreForwardGroups(a.getCallingAET()),
                                                                       log,
                                                                       null);
                handleScuResultOrder(ds, rq.getTransferSyntaxUID(), a.getCalledAET(), forwardManag, log);
            } catch (Exception e) {
                log.addError("Status.ProcessingFailure :", e);
                throw new DcmServiceException(Status.ProcessingFailure, e.getMessage());
            }
        } catch (IOException io) {
            if (log != null) {
                log.addError("StgCmt doNEventReport IOException : ", io);
            } else {
                io.printStackTrace();
            }
            throw io;
        } catch (DcmServiceException dcm) {
            if (log != null) {
                log.addError("StgCmt doNEventReport DcmServiceException :", dcm);
            } else {
                dcm.printStackTrace();
            }
            throw dcm;
        } finally {
            if (log != null && log.stl() != null) {
                log.stl().stopActPart();
            }
        }

    }

    /**
     * Stores the result in the waiting forward order for the transaction UID,
     * or answers directly when a direct destination is configured.
     *
     * @throws Exception if no or more than one order is found or processing fails
     */
    private void handleScuResultOrder(Dataset ds, String tsx, String calledAet, StoreForwardManag forwardManag,
                                      ArchiveLogMessage log) throws Exception {
        // The connection is released in finally on every path. usedGroup stays empty unless the
        // order path sets a group, so the forward manager is notified only after an order update
        // with a non-empty group.
        DtoConnect connect = new DtoConnect();
        String usedGroup = "";
        try {
            ForwardDtoHandle handle = new ForwardDtoHandle();
            Filter f = new Filter();
            f.setOutPutListener(log);
            handle.setOutPutListener(log);
            // Selects orders whose field 6 equals the report's Transaction UID and whose field 13
            // is WAIT_FOR_ANSWER, sorted by field 5.
            FilterElement fe = f.createFetchResultAndRelation(handle);
            fe.createOrderBy(5, true);
            FilterValue fv1 = new FilterValue(6, "=", ds.getString(Tags.TransactionUID));
            FilterGroup fg = fe.createANDFilterGroup(fv1);
            fg.setANDValue(new FilterValue(13, "=", "WAIT_FOR_ANSWER"));

            connect.create(2);
            ArrayList list = (new DtoSqlFetcher(connect, f)).all();
            // Exactly one match is required; zero or several matches throw, and handleNEvent turns
            // that into Processing Failure.
            if (list.size() == 0) {
                throw new Exception(
                        "StgCmtScp.handleScuResultOrder no order found  TrID >" + ds.getString(Tags.TransactionUID));
            } else if (list.size() > 1) {
                throw new Exception(
                        "more than one CmtOrder found  TrID >" + ds.getString(Tags.TransactionUID));

            }
            ForwardDto forwDto = (ForwardDto)list.get(0);
            Vector vecHandels = new Vector();
            vecHandels.addElement(handle);
            Util util = new Util();
            boolean isDirect = forwardManag.isForwardDirectDestinationFound();
            // A MULTI_CMT_FORW order always takes the order path, even when a direct destination
            // is configured; that case only logs a warning.
            if (forwDto.getForwardType().equals("MULTI_CMT_FORW")) {
                if (isDirect) {
                    log.addWarn(
                            "MULTI_STGCMT_FORWARD found but Direct Dcm configured .... handle with order !!!");
                }
                isDirect = false;
            }
            if (!isDirect) {
                log.addFine("is order stgCmt answer ");
                // The temporary forward group is looked up by called and calling AE for
                // CMT_FORWARD, and by called AE and patient UID for MULTI_CMT_FORW. For any other
                // type usedGroup stays empty and is written that way.
                if (forwDto.getForwardType().equals("CMT_FORWARD")) {
                    usedGroup =
                            forwDto.getTmpForwardGroup(forwDto.getCalled(), forwDto.getCalling());
                } else if (forwDto.getForwardType().equals("MULTI_CMT_FORW")) {
                    usedGroup =
                            forwDto.getTmpForwardGroupForExt(forwDto.getCalled(), forwDto.getPatUid());
                }
                // The report is serialized in the transfer syntax it arrived in and the order
                // becomes READY_FOR_ANSWER. MULTI_CMT_FORW is renamed M_CMT_FORW_ANSW, and every
                // other type becomes CMT_FORW_ANSWER.
                forwDto.setDataFile(util.datesetToByteA(ds, tsx));
                forwDto.setTouchedDateTime(Utilities.CreateActDateTime());
                forwDto.setOrderStatus("READY_FOR_ANSWER");
                forwDto.setForwardGroup(usedGroup);
                if (forwDto.getForwardType().equals("MULTI_CMT_FORW")) {
                    forwDto.setForwardType("M_CMT_FORW_ANSW");
                } else {
                    forwDto.setForwardType("CMT_FORW_ANSWER");
                }
                connect.updateWithPk(forwDto, vecHandels);
            } else {
                log.addFine("is direct stgCmt answer ");
                // The order is deleted only after directAnswer returns; if the send throws, the
                // delete is skipped and the order stays in the store.
                directAnswer(forwDto, calledAet, ds, log);
                connect.deleteWithPk(forwDto, vecHandels);
            }
        } catch (Exception e) {
            // Wraps every failure, so the message handleNEvent reads is the wrapped exception's
            // toString, meaning its class name followed by its text.
            throw new Exception(e);
        } finally {
            // Failures while releasing the connection or notifying are only logged, so they do not
            // replace an exception already thrown from the try block.
            try {
                connect.remove();
                if (usedGroup.length() > 0) {
                    log.addFinest("ForwardManag.getInstance().notify() usedGroup > " + usedGroup);
                    ForwardManag.getInstance().notify(usedGroup);
                }
            } catch (Exception e) {
                log.addError("DtoConnect.remove()", e);
            }
        }

    }

    /**
     * Opens an association to the order's calling AE using the server socket factory and connect
     * settings, sends the report, and always closes the association afterwards.
     */
    private void directAnswer(ForwardDto dto, String calledAet, Dataset ds,
                              ArchiveLogMessage log) throws Exception {
        try {
            log.addFine("directAnswer .. start StgCmtScpReslutSend ..");
            StgCmtScpReslutSend send =
                    new StgCmtScpReslutSend(null, dcmSrvCfg.getDcmSrvSocketFac(), log);
            try {
                AEData aeData = AeDataMap.getAeData(dto.getCalling());
                // For CMT_FORWARD orders, the dataset's Transaction UID is overwritten with the
                // order's original transaction UID before sending; this changes the caller's
                // Dataset object.
                if (dto.getForwardType().equals("CMT_FORWARD")) {
                    ds.putUI(Tags.TransactionUID,
                             dto.getOrigTransactionUIDForStgCmtForward());
                }
                send.openAssociation(aeData, dcmSrvCfg.getConnectSettings(), calledAet);
                send.sendDirect(ds);
            } finally {
                send.closeAssoc();
            }
        } catch (Exception e) {
            log.addError("direct StgCmt answer failed ", e);
            DcmServiceException ee =
                    new DcmServiceException(Status.ProcessingFailure,
                                            "direct StgCmt answer failed " + e.getMessage());
            throw ee;
        }
    }

    /**
     * Checks each item of a Referenced or Failed SOP Sequence. The failed flag picks the sequence
     * name used in messages and adds the Failure Reason check. The method stops at the first bad
     * item.
     */
    private void checkRefSopSeq(DcmElement sq, boolean failed, ArchiveLogMessage log,
                                SpecificCharacterSet charSet)
            throws DcmServiceException {
        if (sq == null)
            return;
        // For a sequence element, vm is its number of items.
        int n = sq.vm(charSet);
        for (int i = 0; i < n; ++i) {
            Dataset refSOP = sq.getItem(i);
            String iuid = refSOP.getString(Tags.RefSOPInstanceUID);
            String cuid = refSOP.getString(Tags.RefSOPClassUID);
            if (iuid == null) {
                StringBuffer sb =
                        new StringBuffer("Missing Ref. SOP Instance UID >(0008,1155) in Item of " +
                                         (failed ? "Failed SOP Sequence (0008,1198)" :
                                          "Ref. SOP Sequence (0008,1199)"));
                log.addError("Status.MissingAttributeValue", sb);
                throw new DcmServiceException(Status.MissingAttributeValue, sb.toString());
            }
            if (cuid == null) {
                StringBuffer sb =
                        new StringBuffer("Missing Ref. SOP Class UID >(0008,1150) in Item of " +
                                         (failed ? "Failed SOP Sequence (0008,1198)" :
                                          "Ref. SOP Sequence (0008,1199)"));
                log.addError("Status.MissingAttributeValue", sb);
                throw new DcmServiceException(Status.MissingAttributeValue, sb.toString());
            }
            if (failed) {
                Integer reason = refSOP.getInteger(Tags.FailureReason);
                if (reason == null) {
                    StringBuffer sb =
                            new StringBuffer("Missing Failed Reason >(0008,1197) in Item of Failed SOP Sequence (0008,1198)");
                    log.addError("Status.MissingAttributeValue", sb);
                    throw new DcmServiceException(Status.MissingAttributeValue, sb.toString());
                }
            }
        }
    }

}
