package org.dcm4che.net;

import java.io.IOException;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AssociationListener (dcm4che is served by no
 * registry): told of every PDU and DIMSE message written or received on an association, of
 * errors and of its closing. write(assoc, PDU) is called before the PDU is sent, so an
 * A-RELEASE-RP is seen while getState() is still 8.
 */
public interface AssociationListener {
    void write(Association assoc, PDU pdu);
    void received(Association assoc, PDU pdu);
    void write(Association assoc, Dimse dimse);
    void received(Association assoc, Dimse dimse);
    void error(Association assoc, IOException e);
    void closing(Association assoc);
    void closed(Association assoc);
}
