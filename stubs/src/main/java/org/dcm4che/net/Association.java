package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Command;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.Association (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: one DICOM association over a TCP socket, as requestor
 * (connect) or acceptor (accept), speaking the upper layer protocol of DICOM PS3.8: association
 * negotiation, P-DATA-TF fragmentation of DIMSE messages, release and abort. It also holds the
 * properties the services keep per association. Reading is done by its ActiveAssociation.
 */
public class Association {

    /** States of PS3.8 table 9-10 used here. */
    public static final int IDLE = 1, AWAITING_AC = 5, ASSOCIATION_ESTABLISHED = 6, AWAITING_RELEASE_RP = 7,
            AWAITING_RELEASE_RP_WRITE = 8, CLOSED = 13;

    private final Socket socket;
    private final boolean requestor;
    private final InputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();
    volatile int state = IDLE;
    private AAssociateRQ rq;
    private AAssociateAC ac;
    private final Map<String, Object> props = new HashMap<String, Object>();
    private int msgID;
    int acTimeout = 5000;
    int dimseTimeout = 0;
    int soCloseDelay = 500;
    final List<AssociationListener> listeners = new CopyOnWriteArrayList<AssociationListener>();

    Association(Socket socket, boolean requestor) throws IOException {
        this.socket = socket;
        this.requestor = requestor;
        this.in = new java.io.BufferedInputStream(socket.getInputStream());
        this.out = new java.io.BufferedOutputStream(socket.getOutputStream());
    }

    // ------------------------------------------------------------------ properties

    public Socket getSocket() {
        return socket;
    }

    public boolean isRequestor() {
        return requestor;
    }

    public int getState() {
        return state;
    }

    public AAssociateRQ getAAssociateRQ() {
        return rq;
    }

    public AAssociateAC getAAssociateAC() {
        return ac;
    }

    public String getCalledAET() {
        return rq == null ? null : rq.getCalledAET();
    }

    public String getCallingAET() {
        return rq == null ? null : rq.getCallingAET();
    }

    public Object getProperty(String key) {
        synchronized (props) {
            return props.get(key);
        }
    }

    public void putProperty(String key, Object value) {
        synchronized (props) {
            if (value == null)
                props.remove(key);
            else
                props.put(key, value);
        }
    }

    public synchronized int nextMsgID() {
        msgID = (msgID % 0xFFFF) + 1;
        return msgID;
    }

    public void setAcTimeout(int ms) {
        this.acTimeout = ms;
    }

    public int getAcTimeout() {
        return acTimeout;
    }

    public void setDimseTimeout(int ms) {
        this.dimseTimeout = ms;
    }

    public int getDimseTimeout() {
        return dimseTimeout;
    }

    public void setSoCloseDelay(int ms) {
        this.soCloseDelay = ms;
    }

    public int getSoCloseDelay() {
        return soCloseDelay;
    }

    public void addAssociationListener(AssociationListener l) {
        listeners.add(l);
    }

    public void removeAssociationListener(AssociationListener l) {
        listeners.remove(l);
    }

    // ------------------------------------------------------------------ presentation contexts

    public PresContext getProposedPresContext(int pcid) {
        return rq == null ? null : rq.getPresContext(pcid);
    }

    public PresContext getAcceptedPresContext(int pcid) {
        PresContext pc = ac == null ? null : ac.getPresContext(pcid);
        return pc != null && pc.result() == PresContext.ACCEPTANCE ? pc : null;
    }

    /** An accepted context of the abstract syntax with the transfer syntax, or null. */
    public PresContext getAcceptedPresContext(String asuid, String tsuid) {
        if (rq == null || ac == null)
            return null;
        for (PresContext p : rq.listPresContext()) {
            if (!p.getAbstractSyntaxUID().equals(asuid))
                continue;
            PresContext a = ac.getPresContext(p.pcid());
            if (a != null && a.result() == PresContext.ACCEPTANCE && tsuid.equals(a.getTransferSyntaxUID()))
                return a;
        }
        return null;
    }

    /** The transfer syntax accepted for the context, or null if it was not accepted. */
    public String getAcceptedTransferSyntaxUID(int pcid) {
        PresContext a = getAcceptedPresContext(pcid);
        return a == null ? null : a.getTransferSyntaxUID();
    }

    /** Abstract syntax of a proposed context. */
    String getAbstractSyntaxUID(int pcid) {
        PresContext p = getProposedPresContext(pcid);
        return p == null ? null : p.getAbstractSyntaxUID();
    }

    // ------------------------------------------------------------------ negotiation

    /**
     * Sends the A-ASSOCIATE-RQ and waits (at most the AC timeout) for the answer: an AAssociateAC,
     * after which the association is established, or an AAssociateRJ / AAbort.
     */
    public PDU connect(AAssociateRQ rq) throws IOException {
        this.rq = rq;
        writePDU(1, rq.encode(), rq);
        state = AWAITING_AC;
        int old = socket.getSoTimeout();
        socket.setSoTimeout(acTimeout);
        try {
            RawPDU r = readPDU();
            PDU pdu;
            switch (r.type) {
            case 2:
                AAssociateAC a = new AAssociateAC();
                a.decode(r.body);
                this.ac = a;
                state = ASSOCIATION_ESTABLISHED;
                pdu = a;
                break;
            case 3:
                pdu = new AAssociateRJ(r.body[1] & 0xff, r.body[2] & 0xff, r.body[3] & 0xff);
                close();
                break;
            case 7:
                pdu = new AAbort(r.body[2] & 0xff, r.body[3] & 0xff);
                close();
                break;
            default:
                abort();
                throw new IOException("Unexpected PDU type " + r.type + " in reply to A-ASSOCIATE-RQ");
            }
            for (AssociationListener l : listeners)
                l.received(this, pdu);
            return pdu;
        } finally {
            if (!socket.isClosed())
                socket.setSoTimeout(old);
        }
    }

    /**
     * Reads the A-ASSOCIATE-RQ (waiting at most the AC timeout) and answers it as the policy says;
     * returns the AAssociateAC sent (association established) or the AAssociateRJ (socket closed).
     */
    public PDU accept(AcceptorPolicy policy) throws IOException {
        int old = socket.getSoTimeout();
        socket.setSoTimeout(acTimeout);
        RawPDU r;
        try {
            r = readPDU();
        } finally {
            socket.setSoTimeout(old);
        }
        if (r.type != 1) {
            abort();
            throw new IOException("A-ASSOCIATE-RQ expected, got PDU type " + r.type);
        }
        AAssociateRQ a = new AAssociateRQ();
        a.decode(r.body);
        this.rq = a;
        for (AssociationListener l : listeners)
            l.received(this, a);
        PDU answer = policy.negotiate(a);
        if (answer instanceof AAssociateAC) {
            this.ac = (AAssociateAC) answer;
            writePDU(2, ac.encode(), ac);
            state = ASSOCIATION_ESTABLISHED;
        } else {
            AAssociateRJ rj = (AAssociateRJ) answer;
            writePDU(3, new byte[] { 0, (byte) rj.result(), (byte) rj.source(), (byte) rj.reason() }, rj);
            closeLater();
        }
        return answer;
    }

    // ------------------------------------------------------------------ PDU I/O

    static final class RawPDU {
        final int type;
        final byte[] body;

        RawPDU(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    RawPDU readPDU() throws IOException {
        DataInputStream din = new DataInputStream(in);
        int type = in.read();
        if (type < 0)
            throw new EOFException("Connection closed by peer");
        din.readUnsignedByte();
        int len = din.readInt();
        if (len < 0 || len > 64 * 1024 * 1024)
            throw new IOException("Invalid PDU length " + len);
        byte[] body = new byte[len];
        din.readFully(body);
        return new RawPDU(type, body);
    }

    void writePDU(int type, byte[] body, PDU pdu) throws IOException {
        if (pdu != null)
            for (AssociationListener l : listeners)
                l.write(this, pdu);
        synchronized (writeLock) {
            out.write(type);
            out.write(0);
            out.write(body.length >>> 24);
            out.write(body.length >>> 16);
            out.write(body.length >>> 8);
            out.write(body.length);
            out.write(body);
            out.flush();
        }
    }

    /** Maximum data bytes per PDV the peer takes. */
    private int maxPDV() {
        AAssociateRQAC peer = requestor ? ac : rq;
        int max = peer == null ? 0 : peer.getMaxPDULength();
        if (max <= 0 || max > 1024 * 1024)
            max = 1024 * 1024;
        return Math.max(max - 6, 256);
    }

    /** Writes a DIMSE message: command, then its data set, as P-DATA-TF PDUs. */
    public void write(Dimse dimse) throws IOException {
        int pcid = dimse.pcid();
        if (dimse.tsuid == null)
            dimse.tsuid = getAcceptedTransferSyntaxUID(pcid);
        for (AssociationListener l : listeners)
            l.write(this, dimse);
        synchronized (writeLock) {
            PDataOutputStream cmdOut = new PDataOutputStream(pcid, true);
            dimse.getCommand().write(cmdOut);
            cmdOut.finish();
            if (dimse.hasData()) {
                if (dimse.tsuid == null)
                    throw new IOException("Presentation context " + pcid + " not accepted");
                PDataOutputStream dataOut = new PDataOutputStream(pcid, false);
                dimse.writeDataTo(dataOut);
                dataOut.finish();
            }
            out.flush();
        }
    }

    /** Writes one PDV per P-DATA-TF PDU, the last one flagged. */
    private class PDataOutputStream extends OutputStream {
        private final int pcid;
        private final boolean command;
        private final byte[] buf;
        private int count;

        PDataOutputStream(int pcid, boolean command) {
            this.pcid = pcid;
            this.command = command;
            this.buf = new byte[maxPDV()];
        }

        public void write(int b) throws IOException {
            if (count == buf.length)
                flushPDV(false);
            buf[count++] = (byte) b;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (count == buf.length)
                    flushPDV(false);
                int n = Math.min(len, buf.length - count);
                System.arraycopy(b, off, buf, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        void finish() throws IOException {
            flushPDV(true);
        }

        private void flushPDV(boolean last) throws IOException {
            int pdvLen = count + 2;
            int pduLen = pdvLen + 4;
            out.write(4);
            out.write(0);
            out.write(pduLen >>> 24);
            out.write(pduLen >>> 16);
            out.write(pduLen >>> 8);
            out.write(pduLen);
            out.write(pdvLen >>> 24);
            out.write(pdvLen >>> 16);
            out.write(pdvLen >>> 8);
            out.write(pdvLen);
            out.write(pcid);
            out.write((command ? 1 : 0) | (last ? 2 : 0));
            out.write(buf, 0, count);
            count = 0;
            if (last)
                out.flush();
        }
    }

    /** Collects the PDVs of incoming DIMSE messages. */
    final class PDataCollector {
        private int pcid = -1;
        private final ByteArrayOutputStream cmdBuf = new ByteArrayOutputStream();
        private final ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
        private Command cmd;

        /** Adds the PDVs of one P-DATA-TF body; returns the messages completed by it. */
        List<Dimse> add(byte[] body) throws IOException {
            List<Dimse> done = new java.util.ArrayList<Dimse>();
            int off = 0;
            while (off + 6 <= body.length) {
                int len = ((body[off] & 0xff) << 24) | ((body[off + 1] & 0xff) << 16) | ((body[off + 2] & 0xff) << 8)
                        | (body[off + 3] & 0xff);
                int id = body[off + 4] & 0xff;
                int mch = body[off + 5] & 0xff;
                boolean isCmd = (mch & 1) != 0, last = (mch & 2) != 0;
                pcid = id;
                if (isCmd) {
                    cmdBuf.write(body, off + 6, len - 2);
                    if (last) {
                        cmd = org.dcm4che.data.DcmObjectFactory.getInstance().newCommand();
                        cmd.read(new java.io.ByteArrayInputStream(cmdBuf.toByteArray()));
                        cmdBuf.reset();
                        if (!cmd.hasDataset()) {
                            done.add(new Dimse(pcid, getAcceptedTransferSyntaxUID(pcid), cmd, null));
                            cmd = null;
                        }
                    }
                } else {
                    dataBuf.write(body, off + 6, len - 2);
                    if (last) {
                        if (cmd == null)
                            throw new IOException("Data set without command on context " + pcid);
                        done.add(new Dimse(pcid, getAcceptedTransferSyntaxUID(pcid), cmd, dataBuf.toByteArray()));
                        dataBuf.reset();
                        cmd = null;
                    }
                }
                off += 4 + len;
            }
            return done;
        }
    }

    // ------------------------------------------------------------------ release and abort

    void writeReleaseRQ() throws IOException {
        state = AWAITING_RELEASE_RP;
        writePDU(5, new byte[4], new AReleaseRQ());
    }

    void writeReleaseRP() throws IOException {
        writePDU(6, new byte[4], new AReleaseRP());
    }

    /** Sends an A-ABORT and closes the socket. */
    public void abort() {
        try {
            if (state != CLOSED && !socket.isClosed())
                writePDU(7, new byte[] { 0, 0, 0, 0 }, new AAbort(0, 0));
        } catch (IOException e) {
            // socket already gone
        }
        close();
    }

    void closeLater() {
        state = CLOSED;
        try {
            if (soCloseDelay > 0)
                Thread.sleep(soCloseDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    void close() {
        boolean was = state != CLOSED || !socket.isClosed();
        state = CLOSED;
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
        if (was)
            for (AssociationListener l : listeners)
                l.closed(this);
    }

    public String toString() {
        return "Association[" + (requestor ? "requestor" : "acceptor") + ", " + getCallingAET() + "->" + getCalledAET()
                + ", " + socket + ", state=" + state + "]";
    }
}
