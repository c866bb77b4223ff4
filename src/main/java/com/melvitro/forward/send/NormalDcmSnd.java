/*
 * Sends single DICOM instances to a peer with C-STORE. The association request proposes one
 * context, id 1, for the SOP class given at construction. sendDcmObj builds the C-STORE on
 * whichever accepted context carries explicit or implicit VR little endian. This class neither
 * opens nor closes the association, so assoc must be open before sendDcmObj is called.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class NormalDcmSnd extends BaseDcmSend
{
    private StoreForwardGroupCfg fgrcfg = null;

    /**
     * SOP class UID that is proposed on the association and placed in every C-STORE command.
     */
    private String CUid;
    /**
     * Holds the same logger that is passed to the superclass; the methods below log through this
     * field.
     */
    private ArchiveLogMessage log;

    public NormalDcmSnd(StoreForwardGroupCfg fgrcfg, AEData aeData, ArchiveLogMessage log, String CUid)
    {
        super(fgrcfg.getDcmSrvSocketFac(), log);
        this.fgrcfg = fgrcfg;
        this.aeData = aeData;
        this.CUid = CUid;
        this.log = log;
    }

    @Override
    protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException
    {
        AAssociateRQ rq = associationFactory.newAAssociateRQ();
        rq.setCalledAET(aeData.getAet());
        rq.setCallingAET(calling);

        rq.addPresContext(associationFactory.newPresContext(1, CUid, NATIVE_LE_TS));

        return rq;
    }

    public void sendDcmObj(Dataset ds) throws Exception
    {

        log.addInfo("NormalDcmSnd try to store > Pat: " + ds.getString(Tags.PatientName) + " ID: " + ds.getString(Tags.PatientID) + "\n" + "Sty:  " + ds.getString(Tags.StudyInstanceUID)
                + "    Ser:" + ds.getString(Tags.SeriesInstanceUID) + "    " + "Ins:" + ds.getString(Tags.SOPInstanceUID) + "\n");

        // The request is built before invoke, so a missing presentation context fails with
        // NoPresContextException before anything is sent.
        Dimse dim = makeCStoreRQ(ds);

        FutureRSP fRsp = null;
        try
        {
            fRsp = assoc.invoke(dim);
        }
        catch (Exception e)
        {
            log.addError("Error by assoc invoke  ", e);
            throw e;
        }

        // get waits for the response, and any status other than 0 throws with the response text.
        int status = fRsp.get().getCommand().getStatus();
        if (status == 0)
            log.addFine("success instance " + ds.getString(Tags.SOPInstanceUID));
        else
            throw new Exception("NormalDcmSnd sendDcmObj FutureRSP status NOT success !!!" + fRsp.get());
    }

    private Dimse makeCStoreRQ(Dataset ds) throws NoPresContextException, Exception
    {
        Association ass = assoc.getAssociation();
        // Find a PC that will match the configured transfer capabilities ..
        PresContext presCtx = ass.getAcceptedPresContext(CUid, UIDs.ExplicitVRLittleEndian);
        log.addFine("presCtx.............. >" + presCtx);
        // Explicit VR little endian is tried first and implicit VR little endian second; if the
        // peer accepted neither for CUid, the store cannot be sent.
        if (presCtx == null)
        {
            presCtx = ass.getAcceptedPresContext(CUid, UIDs.ImplicitVRLittleEndian);
            if (presCtx == null)
                throw new NoPresContextException("Presentation Ctx not accepted");
        }

        Command storeRqCmd = objectFactory.newCommand();
        storeRqCmd.initCStoreRQ(ass.nextMsgID(), CUid, ds.getString(Tags.SOPInstanceUID), 0);

        // The Dimse uses the id of the context found above, so the request goes out on the
        // accepted context rather than on a fixed id.
        return associationFactory.newDimse(presCtx.pcid(), storeRqCmd, ds);
    }
}
