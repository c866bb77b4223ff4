package org.dcm4che.net;

/** Stand-in for dcm4che 1.4 org.dcm4che.net.AReleaseRP: A-RELEASE-RP (PS3.8 section 9.3.7). */
public class AReleaseRP implements PDU {
    public String toString() {
        return "AReleaseRP";
    }
}
