package org.dcm4che.net;

/** Stand-in for dcm4che 1.4 org.dcm4che.net.AReleaseRQ: A-RELEASE-RQ (PS3.8 section 9.3.6). */
public class AReleaseRQ implements PDU {
    public String toString() {
        return "AReleaseRQ";
    }
}
