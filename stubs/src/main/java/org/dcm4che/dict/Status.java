/*
 * Plain int status constants; NoSuchObjectInstance and NoSuchSOPInstance share one value, so a
 * switch cannot name both as case labels.
 */
package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.Status (dcm4che is served by no registry).
 * DIMSE status codes named by the callers in com.melvitro (values from DICOM PS3.7 annex C).
 */
public class Status {

    private Status() {
    }

    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;
    public static final int Cancel = 0xFE00;
    public static final int NoSuchAttribute = 0x0105;
    public static final int InvalidAttributeValue = 0x0106;
    public static final int ProcessingFailure = 0x0110;
    public static final int DuplicateSOPInstance = 0x0111;
    public static final int NoSuchObjectInstance = 0x0112;
    /** Same code as NoSuchObjectInstance. */
    public static final int NoSuchSOPInstance = 0x0112;
    public static final int NoSuchEventType = 0x0113;
    public static final int InvalidArgumentValue = 0x0115;
    public static final int AttributeValueOutOfRange = 0x0116;
    public static final int NoSuchSOPClass = 0x0118;
    public static final int ClassInstanceConflict = 0x0119;
    public static final int MissingAttribute = 0x0120;
    public static final int MissingAttributeValue = 0x0121;
    public static final int NoSuchActionType = 0x0123;
    public static final int DuplicateInvocation = 0x0210;
    public static final int UnrecognizedOperation = 0x0211;
    public static final int MistypedArgument = 0x0212;
    public static final int ResourceLimitation = 0x0213;
    public static final int OutOfResources = 0xA700;
    public static final int DataSetDoesNotMatchSOPClassError = 0xA900;
    public static final int SubOpsOneOrMoreFailures = 0xB000;
    public static final int CannotUnderstand = 0xC000;
}
