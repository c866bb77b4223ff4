/*
 * Issues DICOM C-MOVE requests as an SCU over an association to a query/retrieve peer. The
 * association request proposes a single presentation context, id 1, for the SOP class given at
 * construction, and each move command is built on that id after checking it was accepted.
 * simpleMove runs the whole exchange: it opens the association, builds the identifier with getDS,
 * sends the request, waits for the response, collects failed instance UIDs into a SimpleMoveRsp
 * and closes the association whether it succeeded or not. move only sends, so the association must
 * already be open when it is called.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;
import org.dcm4che.net.FutureRSP;

public class MoveScu extends BaseDcmSend
{

    private static final DcmObjectFactory oFact = DcmObjectFactory.getInstance();

    /**
     * SOP class UID used both for the proposed presentation context and as the affected SOP class
     * of each C-MOVE command.
     */
    private String uid = "";
    /**
     * When set, move passes this listener to invoke and returns null instead of a FutureRSP.
     */
    private DimseListener dimseListener = null;

    public MoveScu(DcmSrvSocketFac srvFac, String uid, DimseListener dimseListener, ArchiveLogMessage log)
    {
        super(srvFac, log);
        this.dimseListener = dimseListener;
        this.uid = uid;
    }

    /**
     * Returns the inherited association field, which makeMoveRQ also checks for the accepted
     * transfer syntax.
     */
    public Association getAsoc()
    {
        return this.association;
    }

    /**
     * Sends one C-MOVE without opening or closing the association. With a listener the invoke
     * result is discarded and null is returned, so callers must check for null before waiting on
     * the result.
     */
    public FutureRSP move(Dataset ds, String dst) throws Exception
    {
        FutureRSP rsp = null;
        if (dimseListener != null)
        {
            assoc.invoke(makeMoveRQ(ds, dst), dimseListener);
        }
        else
        {
            rsp = assoc.invoke(makeMoveRQ(ds, dst));
        }
        return rsp;
    }

    @Override
    protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException
    {
        AAssociateRQ rq = associationFactory.newAAssociateRQ();
        rq.setCalledAET(aeData.getAet());
        rq.setCallingAET(calling);

        // Only context id 1 is proposed; makeMoveRQ relies on this id when checking acceptance and
        // building the Dimse.
        rq.addPresContext(associationFactory.newPresContext(1, uid, NATIVE_LE_TS));

        return rq;
    }

    private Dimse makeMoveRQ(Dataset ds, String dst) throws NoPresContextException, Exception
    {
        Association ass = assoc.getAssociation();

        // A null transfer syntax for context 1 means the peer did not accept the SOP class, so no
        // request is built.
        if (association.getAcceptedTransferSyntaxUID(1) == null)
        {
            throw new NoPresContextException("MoveScu move No Presentation Context for " + uid + " accepted ..");
        }

        Command storeRqCmd = objectFactory.newCommand();
        // The message id comes from the association's counter, 0 is passed as priority, and dst is
        // the AE title the peer is asked to send the instances to.
        storeRqCmd.initCMoveRQ(ass.nextMsgID(), uid, 0, dst);

        return associationFactory.newDimse(1, storeRqCmd, ds);
    }

    /**
     * Resolves the called AE title through AeDataMap and delegates to the AEData overload.
     */
    public SimpleMoveRsp simpleMove(String called, String calling, String dstAet, ArrayList<String> uids, String qrLevel, DcmConnectSettings connectSettings) throws Exception
    {
        return this.simpleMove(AeDataMap.getAeData(called), calling, dstAet, uids, qrLevel, connectSettings);
    }

    /**
     * 
     * @param called : AEDataSource
     * @param calling : localAE
     */
    public SimpleMoveRsp simpleMove(AEData called, String calling, String dstAet, ArrayList<String> uids, String qrLevel, DcmConnectSettings connectSettings) throws Exception
    {

        try
        {
            SimpleMoveRsp moveRsp = null;

            // tm times the whole move, and each phase gets its own child timer in tt, which is
            // stopped before the next phase starts.
            TransactionTimer tm = this.log.addOrCreateTransactionTimer("MoveScu.performCMove");
            TransactionTimer tt = tm.addChild("MoveScu.openAssociation");
            this.log.addInfo("MoveScu - simpleMove - openAssociation to :" + called.getAet() + ", dstAet :" + dstAet + ", qrLevel :" + qrLevel);
            // A null connectSettings falls back to a default-constructed DcmConnectSettings.
            openAssociation(called, connectSettings == null ? new DcmConnectSettings() : connectSettings, calling);
            tt.stopTimer();

            tt = tm.addChild("MoveScu.move");
            Dataset ds = getDS(uids, qrLevel);
            if (this.log.shouldLogFinest())
            {
                this.log.addFinest("MoveScu-Request:", this.getDsDump(ds, Level.FINEST));
            }

            this.log.addInfo("MoveScu - simpleMove - process moveRequest");
            FutureRSP rsp = assoc.invoke(makeMoveRQ(ds, dstAet));
            // get blocks until the peer's response Dimse arrives.
            Dimse dimse = rsp.get();
            tt.stopTimer();

            tt = tm.addChild("MoveScu.handleRsp");

            int status = dimse.getCommand().getStatus();
            // A non-zero status is only logged as a warning; it is still returned in
            // SimpleMoveRsp, and the caller decides how to treat it.
            if (status != 0)
            {
                this.log.warn("DcmScuHandler FutureRSP is NOT success, status :" + status);
            }
            else
            {
                this.log.addInfo("MoveScu - simpleMove - received success for move '0'");
            }

            Dataset moveRspData = dimse.getDataset();

            if (this.log.shouldLogFinest())
            {
                this.log.addFinest("MoveScu-Response:", this.getDsDump(moveRspData, Level.FINEST));
            }

            moveRsp = new SimpleMoveRsp(status);

            if (moveRspData != null)
            {
                // Each UID in the response's Failed SOP Instance UID List is added to the result
                // and logged as an error; a missing response dataset or an empty list leaves
                // getFailedUIDs empty.
                String[] failedUIDs = moveRspData.getStrings(Tags.FailedSOPInstanceUIDList);
                if (failedUIDs == null || failedUIDs.length == 0)
                {
                    this.log.addInfo("MoveScu - simpleMove - received success for move '0' and FailedSOPInstanceUIDList is empty");
                }
                else
                {
                    for (int i = 0; i < failedUIDs.length; i++)
                    {
                        String iUid = failedUIDs[i];
                        moveRsp.getFailedUIDs().add(iUid);
                        this.log.error("DcmScuHandler Error moving iUID :" + iUid);
                    }

                }
            }

            tt.stopTimer();
            tm.stopTimer();

            this.log.addInfo("MoveScu - simpleMove - finished");

            return moveRsp;

        }
        catch (Exception e1)
        {
            // The exception is logged and rethrown unchanged, so the caller sees the original
            // failure.
            this.log.error("DcmScuHandler Error :" + e1.getMessage(), e1);
            throw e1;
        }
        finally
        {
            try
            {
                // Runs on success and failure alike; an error while closing is logged but not
                // thrown, so it cannot replace the returned result or the original exception.
                closeAssoc();
            }
            catch (Exception e)
            {
                this.log.error("DcmScuHandler error closeAssoc :" + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the C-MOVE identifier: QueryRetrieveLevel plus the UID attribute for that level,
     * holding all given UIDs as one multi-valued element. A null uids or a null level throws
     * before anything is built.
     */
    public Dataset getDS(ArrayList<String> uids, String level) throws Exception
    {

        if (uids == null)
            throw new Exception("DcmScuHandler getDS uids == NULL");

        if (level == null)
            throw new Exception("DcmScuHandler getDS QRLevel == NULL");

        Dataset keys = oFact.newDataset();

        // Level matching is exact and case-sensitive. For example, level SERIES with uids [1.2.3,
        // 1.2.4] yields QueryRetrieveLevel SERIES and a SeriesInstanceUID with two values, while
        // level series throws.
        if (level.equals("IMAGE"))
        {
            keys.putCS(Tags.QueryRetrieveLevel, level);
            keys.putUI(Tags.SOPInstanceUID, uids.toArray(new String[uids.size()]));
        }
        else if (level.equals("SERIES"))
        {
            keys.putCS(Tags.QueryRetrieveLevel, level);
            keys.putUI(Tags.SeriesInstanceUID, uids.toArray(new String[uids.size()]));
        }
        else if (level.equals("STUDY"))
        {
            keys.putCS(Tags.QueryRetrieveLevel, level);
            keys.putUI(Tags.StudyInstanceUID, uids.toArray(new String[uids.size()]));
        }
        else
            throw new Exception("DcmScuHandler getDS QRLevel unknown ;" + level);

        return keys;

    }

    /**
     * Carries the response status and a live list of failed instance UIDs that simpleMove fills
     * after construction; the initial -1 is always replaced by the constructor.
     */
    @SuppressWarnings("javadoc")
    public class SimpleMoveRsp
    {
        private int status = -1;
        private ArrayList<String> failedUIDs = new ArrayList<String>();

        public SimpleMoveRsp(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }

        public ArrayList<String> getFailedUIDs()
        {
            return failedUIDs;
        }

        @Override
        public String toString()
        {
            return "SimpleMoveRsp - status :" + status + ", failedUIDs :" + failedUIDs;
        }

    }

}
