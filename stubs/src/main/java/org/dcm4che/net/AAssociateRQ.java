package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AAssociateRQ (dcm4che is served by no registry): the
 * association request a requestor proposes (PS3.8 section 9.3.2).
 */
public class AAssociateRQ extends AAssociateRQAC {

    /**
     * Package-private, so only this package creates requests; dcm4che 1.4 declares AAssociateRQ as
     * an interface.
     */
    AAssociateRQ() {
    }

    int type() {
        return 1;
    }

    /** The next free odd presentation context ID. */
    public int nextPCID() {
        int id = 1;
        while (presCtxs.containsKey(Integer.valueOf(id)))
            id += 2;
        if (id > 255)
            throw new IllegalStateException("No free presentation context ID");
        return id;
    }
}
