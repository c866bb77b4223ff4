/*
 * Base for C-STORE handlers. It holds the server configuration and a logger that is set through
 * setLog. A subclass implements doCStore, which gets the association, the incoming request and the
 * response command to fill. NormalCStoreImpl calls checkDataset after parsing and before storing,
 * so a dataset that doesn't match its command is rejected early. releaseAssoc does nothing here,
 * and a subclass may override it.
 */
package com.melvitro.archive.dicom.service.storescp.storeImpl;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public abstract class BaseCStoreImpl {
    /**
     * An array of constant attribute that will be checked for in the DICOM data.
     */
    private final static int[] TYPE1_ATTR = { Tags.StudyInstanceUID, Tags.SeriesInstanceUID, Tags.SOPInstanceUID,
            Tags.SOPClassUID };

    // instance of our DcmSrvCfg
    private DcmSrvCfg dcmSrvCfg = null;

    // logger instance
    protected ArchiveLogMessage log = null;

    public BaseCStoreImpl(DcmSrvCfg dcmSrvCfg) {
        super();
        this.dcmSrvCfg = dcmSrvCfg;
    }

    /**
     * Implementations read the dataset from rq and may write a status and an error comment into
     * rspCmd. They signal failure by throwing, and a DcmServiceException carries the DICOM status
     * to report.
     */
    public abstract void doCStore(Association activeAssoc, Dimse rq, Command rspCmd) throws IOException,
            DcmServiceException, Exception;

    /**
     * Method is called on release of the ASSOC
     * 
     * @param assoc ... The Association that is released
     */
    public void releaseAssoc(Association assoc) {
    };

    /**
     * @return the log
     */
    public ArchiveLogMessage getLog() {
        return log;
    }

    /**
     * @param log the log to set
     */
    public void setLog(ArchiveLogMessage log) {
        this.log = log;
    }

    /*
     * Checks if all needed values are in the dataset, if not a DcmServiceException will be thrown.
     */
    protected void checkDataset(Command rqCmd, Dataset ds) throws DcmServiceException {
        for (int i = 0; i < TYPE1_ATTR.length; i++) {
            // A value multiplicity of zero or less counts as missing. For example, a dataset
            // without Series Instance UID fails here with an error naming that tag, and the UID
            // comparisons below never run.
            if (ds.vm(TYPE1_ATTR[i]) <= 0)
                throw new DcmServiceException(Status.DataSetDoesNotMatchSOPClassError, "Missing Type 1 Attribute "
                        + Tags.toString(TYPE1_ATTR[i]));
        }
        // The dataset must describe the same instance and class that the command announced. Either
        // mismatch is rejected with the same DataSetDoesNotMatchSOPClassError status.
        if (!rqCmd.getAffectedSOPInstanceUID().equals(ds.getString(Tags.SOPInstanceUID)))
            throw new DcmServiceException(Status.DataSetDoesNotMatchSOPClassError,
                    "SOP Instance UID in Dataset differs from Affected SOP Instance UID");
        if (!rqCmd.getAffectedSOPClassUID().equals(ds.getString(Tags.SOPClassUID)))
            throw new DcmServiceException(Status.DataSetDoesNotMatchSOPClassError,
                    "SOP Class UID in Dataset differs from Affected SOP Class UID");
    }
}
