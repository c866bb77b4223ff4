package org.dcm4che.net;

/** Stand-in for dcm4che 1.4 org.dcm4che.net.AAbort: A-ABORT (PS3.8 section 9.3.8). */
public class AAbort implements PDU {

    private final int source, reason;

    /**
     * In dcm4che 1.4 AAbort is an interface; here it is a class that only this package can
     * construct.
     */
    AAbort(int source, int reason) {
        this.source = source;
        this.reason = reason;
    }

    public int source() {
        return source;
    }

    public int reason() {
        return reason;
    }

    public String toString() {
        return "AAbort[source=" + source + ", reason=" + reason + "]";
    }
}
