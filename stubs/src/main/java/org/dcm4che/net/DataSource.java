package org.dcm4che.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DataSource (dcm4che is served by no registry): writes
 * the data set of an outgoing DIMSE message into the P-DATA stream, in the transfer syntax the
 * presentation context accepted.
 */
public interface DataSource {
    void writeTo(OutputStream out, String tsUID) throws IOException;
}
