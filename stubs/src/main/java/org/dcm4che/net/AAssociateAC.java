package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AAssociateAC (dcm4che is served by no registry): the
 * acceptor's answer with the result of each presentation context (PS3.8 section 9.3.3).
 */
public class AAssociateAC extends AAssociateRQAC {

    /**
     * dcm4che 1.4 declares AAssociateAC as an interface instead.
     */
    AAssociateAC() {
    }

    int type() {
        return 2;
    }
}
