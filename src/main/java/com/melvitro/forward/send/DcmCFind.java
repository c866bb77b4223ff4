/*
 * Runs a DICOM C-FIND query over an association opened by the base class, proposing a single
 * presentation context for one SOP class. Requests are sent through doCFind, which streams results
 * via dimseReceived, or through doCFindAsync, which returns a future. Pending responses are passed
 * to the ForwardFind callback until a final response marks the query finished and closes the
 * association. cancel reuses the command, message ID and context ID stored by makeCFindRQ, so it
 * only works after a request has been sent.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.dicom.service.qrscp.ForwardMultiCFindRsp;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class DcmCFind extends BaseDcmSend implements DimseListener {

    private String sopClass;

    /**
     * When null, the native little-endian syntaxes are proposed and accepted instead.
     */
    private String transUID;

    /**
     * Once set, further pending results are logged and dropped instead of being forwarded.
     */
    private boolean canceled = false;

    /**
     * Message ID of the last C-FIND, used to identify the request being cancelled.
     */
    private int msgId;

    private int findPcid;

    private Command findRqCmd;

    /**
     * Set by cancel or by any final response, whether it succeeded or not.
     */
    private boolean finished = false;

    private ForwardMultiCFindRsp.ForwardFind forwardFind;

    public DcmCFind(DcmSrvSocketFac socketFac, String sopClass, String transUID,
            ForwardMultiCFindRsp.ForwardFind forwardFind, ArchiveLogMessage log) {
        super(socketFac, log);
        this.sopClass = sopClass;
        this.transUID = transUID;
        this.forwardFind = forwardFind;
    }

    /**
     * The callback is told the query is finished before the cancel is sent. If no request was
     * built yet, the cancel fails and the exception is only printed.
     */
    public void cancel() {
        try {
            log.addInfo("DcmCFind send cancel !!!");
            canceled = true;
            finished = true;
            forwardFind.finished();
            findRqCmd.initCCancelRQ(msgId);
            assoc.invoke(af.newDimse(findPcid, findRqCmd));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * No listener is passed, so results are read from the returned future, not from dimseReceived.
     */
    public FutureRSP doCFindAsync(Dataset ds) throws Exception {
        return assoc.invoke(makeCFindRQ(ds));
    }

    public void doCFind(Dataset ds) throws Exception {
        assoc.invoke(makeCFindRQ(ds), this);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException {
        AAssociateRQ rq = af.newAAssociateRQ();
        rq.setCalledAET(aeData.getAet());
        rq.setCallingAET(calling);

        // A fixed context ID of 1 is used, as only one context is ever proposed.
        if (transUID != null) {
            rq.addPresContext(af.newPresContext(1, sopClass, new String[] { transUID }));
        } else {
            rq.addPresContext(af.newPresContext(1, sopClass, NATIVE_LE_TS));
        }

        return rq;
    }

    /**
     * 
     * <p>
     * Erzeugt aus dem übergebenen Dataset einen C-FIND Dicom Befehl.
     * <br>
     * <p>
     * 
     * @param ds
     * @return
     * @throws Exception
     */
    private Dimse makeCFindRQ(Dataset ds) throws NoPresContextException, Exception {
        Association ass = assoc.getAssociation();
        PresContext presCtx = null;

        if (transUID != null) {
            presCtx = ass.getAcceptedPresContext(sopClass, transUID);
        } else {
            // Without a fixed syntax, Implicit VR Little Endian is preferred and Explicit VR is
            // the fallback.
            presCtx = ass.getAcceptedPresContext(sopClass, UIDs.ImplicitVRLittleEndian);
            if (presCtx == null) {
                presCtx = ass.getAcceptedPresContext(sopClass, UIDs.ExplicitVRLittleEndian);
            }
        }

        if (presCtx == null) {
            throw new NoPresContextException("No Presentation Context for SOPClassUID >" + sopClass + "  transUID > "
                    + transUID + "   accepted .. ");
        }

        this.findRqCmd = of.newCommand();
        // Message ID and context ID are stored for a later cancel.
        msgId = ass.nextMsgID();
        findRqCmd.initCFindRQ(msgId, sopClass, 0);

        findPcid = presCtx.pcid();
        return af.newDimse(presCtx.pcid(), findRqCmd, ds);
    }

    public void dimseReceived(Association association, Dimse dimse) {
        try {
            Command command = dimse.getCommand();
            // Pending responses carry one match each, and they are forwarded only while the query
            // is not cancelled.
            if (command.isPending()) {
                if (!canceled) {
                    // Callback MainQuery info
                    forwardFind.newDs(dimse.getDataset());
                } else {
                    log.addInfo("CFind canceled ... ");
                }

            } else {
                // Success and failure both end the query the same way; a failure only adds
                // warnings with the response and the association.
                if (Status.Success == command.getStatus()) {
                    log.addInfo("query finished !!!!!!!!!");

                    // close query connection
                    finished = true;
                    forwardFind.finished();
                    closeAssoc();

                } else {
                    log.addWarn("query command.getStatus() != 0 dimse " + dimse);
                    log.addWarn("query command.getStatus() != 0 association " + association);
                    // close query connection
                    finished = true;
                    forwardFind.finished();
                    closeAssoc();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
