/*
 * Answers C-FIND requests: doCFind makes sure the association carries an AssocLog, prints the
 * request dataset to standard output, and hands the request to a WorklistMultiRsp, which runs the
 * query and streams the results. The configuration given to the constructor or setter is passed on
 * to each response object created after it.
 */
package com.melvitro.archive.dicom.service.mwl;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.util.AssocLog;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class MWLScp extends DcmServiceBase {

    private DcmSrvCfg dcmSrvCfg;

    public MWLScp(DcmSrvCfg dcmSrvCfg) {
        super();
        setDcmSrvCfg(dcmSrvCfg);
    }
    
    public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg){
        this.dcmSrvCfg = dcmSrvCfg;
    }
    /*
     * (non-Javadoc)
     * @see org.dcm4che.net.DcmServiceBase#doCFind(org.dcm4che.net.ActiveAssociation, org.dcm4che.net.Dimse, org.dcm4che.data.Command)
     */
    @Override
    protected MultiDimseRsp doCFind(ActiveAssociation assoc, Dimse rq, Command rspCmd)
    throws IOException, DcmServiceException {
        final Association a = assoc.getAssociation();
        // The log is kept as an association property, so later requests on the same association
        // reuse one AssocLog instead of creating another.
        AssocLog log = (AssocLog) a.getProperty("AssocLog");
        if(log==null){
            log = new AssocLog(a);
            a.putProperty("AssocLog", log);
        }
        Dataset rqData = rq.getDataset();
        System.out.println("MWLScp doCFind -----------------------------------------");
        rqData.dumpDataset(System.out,null);
        return new WorklistMultiRsp(assoc,rq,rspCmd,false,dcmSrvCfg);
    }
}
