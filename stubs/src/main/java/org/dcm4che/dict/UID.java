package org.dcm4che.dict;

/**
 * Stand-in for the UID constants class one caller of com.melvitro (WrkListMatchDaemon) imports as
 * org.dcm4che.dict.UID (dcm4che is served by no registry). Same values as {@link UIDs}.
 */
public class UID {

    private UID() {
    }

    public static final String ExplicitVRLittleEndian = UIDs.ExplicitVRLittleEndian;
    public static final String ImplicitVRLittleEndian = UIDs.ImplicitVRLittleEndian;
    public static final String PatientRootQueryRetrieveInformationModelFIND = UIDs.PatientRootQueryRetrieveInformationModelFIND;
    public static final String PatientRootQueryRetrieveInformationModelMOVE = UIDs.PatientRootQueryRetrieveInformationModelMOVE;
}
