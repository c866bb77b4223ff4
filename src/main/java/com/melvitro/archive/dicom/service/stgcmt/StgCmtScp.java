/*
 * Storage Commitment service plugged into the dcm4che service base. It passes each N-ACTION to a
 * new StgCmtNAction and each N-EVENT-REPORT to a new StgCmtNEvent, handing both the shared server
 * configuration. Both handlers return null, so no dataset is attached to the response.
 */
package com.melvitro.archive.dicom.service.stgcmt;

import com.melvitro.archive.config.srv.DcmSrvCfg;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class StgCmtScp extends DcmServiceBase {

    private DcmSrvCfg dcmSrvCfg;

    public StgCmtScp(DcmSrvCfg dcmSrvCfg) {
        this.dcmSrvCfg = dcmSrvCfg;
    }

    /**
     * Replaces the configuration used by requests handled from then on.
     */
    public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
        this.dcmSrvCfg = dcmSrvCfg;
    }


    protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException,
            DcmServiceException {
       StgCmtNEvent d=new StgCmtNEvent();
       d.handleNEvent(assoc, rq, rspCmd, dcmSrvCfg);
       return null;
    }

    protected Dataset doNAction(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        new StgCmtNAction().handleNAction(assoc, rq, rspCmd, dcmSrvCfg);
        return null;
    }

}
