package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AAssociateRJ (dcm4che is served by no registry): an
 * association rejection (PS3.8 section 9.3.4).
 */
public class AAssociateRJ implements PDU {

    public static final int REJECTED_PERMANENT = 1, REJECTED_TRANSIENT = 2;
    public static final int SERVICE_USER = 1, SERVICE_PROVIDER_ACSE = 2, SERVICE_PROVIDER_PRES = 3;
    public static final int NO_REASON_GIVEN = 1, APPLICATION_CONTEXT_NAME_NOT_SUPPORTED = 2,
            CALLING_AE_TITLE_NOT_RECOGNIZED = 3, CALLED_AE_TITLE_NOT_RECOGNIZED = 7;

    private final int result, source, reason;

    /**
     * In dcm4che 1.4 AAssociateRJ is an interface; here it is a class built only inside this
     * package.
     */
    AAssociateRJ(int result, int source, int reason) {
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public int result() {
        return result;
    }

    public int source() {
        return source;
    }

    public int reason() {
        return reason;
    }

    public String toString() {
        return "AAssociateRJ[result=" + result + ", source=" + source + ", reason=" + reason + "]";
    }
}
