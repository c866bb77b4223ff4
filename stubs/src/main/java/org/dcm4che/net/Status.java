package org.dcm4che.net;

/**
 * Stand-in for the DIMSE status constants one caller of com.melvitro (ForwardMultiCFindRsp) takes from
 * org.dcm4che.net.Status (dcm4che is served by no registry). Same values as
 * {@link org.dcm4che.dict.Status}.
 */
public class Status {

    private Status() {
    }

    public static final int Success = org.dcm4che.dict.Status.Success;
    public static final int Pending = org.dcm4che.dict.Status.Pending;
    public static final int Cancel = org.dcm4che.dict.Status.Cancel;
    public static final int ProcessingFailure = org.dcm4che.dict.Status.ProcessingFailure;
}
