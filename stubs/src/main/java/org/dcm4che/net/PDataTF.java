package org.dcm4che.net;

/** A P-DATA-TF PDU as passed to AssociationListener callbacks (PS3.8 section 9.3.5). */
public class PDataTF implements PDU {

    final int length;

    PDataTF(int length) {
        this.length = length;
    }

    public String toString() {
        return "PDataTF[length=" + length + "]";
    }
}
