/*
 * Drives a multi-response C-FIND. The constructor registers the object as cancel listener for the
 * request's message ID and runs the whole query at once. next is then called repeatedly and
 * returns one result dataset per pending response. A C-CANCEL sets the canceled flag through
 * dimseReceived, and next checks that flag before each dataset.
 */
package com.melvitro.archive.dicom.service.mwl;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.webservice.tsystems.mwl.client.MWLClient;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;

public class WorklistMultiRsp implements DcmServiceBase.MultiDimseRsp, DimseListener {

    private boolean canceled = false;
    private WorklistRsp response = null;

    public WorklistMultiRsp(ActiveAssociation assoc, Dimse dimse, Command cmd,
            boolean isAnalyzeMode, DcmSrvCfg dcmSrvCfg)
    throws IOException, DcmServiceException {
        // Registering before the query runs means a cancel that arrives during the query still
        // sets the flag and stops the first next call.
        assoc.addCancelListener(cmd.getMessageID(), this);
        response = query(assoc, dimse, cmd, isAnalyzeMode, dcmSrvCfg);
    }

    public DimseListener getCancelListener() {
        return this;
    }

    public Dataset next(ActiveAssociation assoc, Dimse dimse, Command rspCmd)
            throws DcmServiceException {
        // A null response covers both a result set that has already finished and an earlier
        // cancel; either way the caller gets a Cancel status.
        if (canceled || (response == null)) {
            response = null;
            throw new DcmServiceException(Status.Cancel);
        }
        Dataset ds = response.next();
        // When the results are exhausted, the final response carries Success and no dataset.
        if (ds == null) {
            rspCmd.putUS(Tags.Status, Status.Success);
            response = null;
        }
        return ds;
    }

    /*
     * (non-Javadoc)
     * @see org.dcm4che.net.DcmServiceBase.MultiDimseRsp#release()
     */
    @Override
    public void release() {
        System.out.println("########## CFIND release ######################");
    }

    public void dimseReceived(Association assoc, Dimse dimse) {
        canceled = true;
    }

    private WorklistRsp query(ActiveAssociation assoc, Dimse dimse, Command cmd,
            boolean isAnalyzeMode, DcmSrvCfg dcmSrvCfg)
    throws DcmServiceException, IOException {
        
        return new WorklistRsp(MWLClient.query(assoc, dimse.getDataset(),dcmSrvCfg),
                assoc.getAssociation().getCalledAET(),
                assoc.getAssociation().getCallingAET(),
                isAnalyzeMode);
    }    
}
