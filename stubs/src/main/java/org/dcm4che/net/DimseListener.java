package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DimseListener (dcm4che is served by no registry):
 * told of each response to an invoked request, or of the C-CANCEL-RQ of an operation.
 */
public interface DimseListener {
    void dimseReceived(Association assoc, Dimse dimse);
}
