package org.dcm4che.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.Dimse (dcm4che is served by no registry): one DIMSE
 * message, its command and optional data set, on a presentation context. A received message
 * keeps the data set bytes (getDataAsStream) and parses them on getDataset; an outgoing message
 * carries a Dataset or a DataSource.
 */
public class Dimse {

    private final int pcid;
    private final Command cmd;
    private Dataset ds;
    private final DataSource src;
    private byte[] data;
    String tsuid;

    Dimse(int pcid, Command cmd, Dataset ds, DataSource src) {
        this.pcid = pcid;
        this.cmd = cmd;
        this.ds = ds;
        this.src = src;
        cmd.setHasDataset(ds != null || src != null);
    }

    Dimse(int pcid, String tsuid, Command cmd, byte[] data) {
        this.pcid = pcid;
        this.tsuid = tsuid;
        this.cmd = cmd;
        this.data = data;
        this.src = null;
    }

    public int pcid() {
        return pcid;
    }

    public Command getCommand() {
        return cmd;
    }

    public String getTransferSyntaxUID() {
        return tsuid;
    }

    /** The data set (parsed from the received bytes on first call), or null. */
    public Dataset getDataset() throws IOException {
        if (ds == null && data != null) {
            Dataset d = DcmObjectFactory.getInstance().newDataset();
            DcmParser p = DcmParserFactory.getInstance().newDcmParser(new ByteArrayInputStream(data));
            p.setDcmHandler(d.getDcmHandler());
            p.parseDataset(tsuid, -1);
            ds = d;
        }
        return ds;
    }

    /** The received data set bytes as stream (in the context's transfer syntax), or null. */
    public InputStream getDataAsStream() {
        return data == null ? null : new ByteArrayInputStream(data);
    }

    boolean hasData() {
        return ds != null || src != null || data != null;
    }

    /** Writes the data set (or data source) in the transfer syntax of the context. */
    void writeDataTo(OutputStream out) throws IOException {
        if (src != null)
            src.writeTo(out, tsuid);
        else if (ds != null)
            ds.writeDataset(out, DcmEncodeParam.valueOf(tsuid));
        else if (data != null)
            out.write(data);
    }

    public String toString() {
        return "Dimse[pcid=" + pcid + ", " + cmd + (hasData() ? ", with data" : "") + "]";
    }
}
