package org.dcm4che.net;

import java.io.IOException;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DcmService (dcm4che is served by no registry): a
 * service that answers the DIMSE requests of the SOP classes it is bound to.
 */
public interface DcmService {
    void process(ActiveAssociation assoc, Dimse rq) throws IOException;
}
