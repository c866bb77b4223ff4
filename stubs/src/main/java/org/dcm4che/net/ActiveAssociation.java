package org.dcm4che.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.dict.Status;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.ActiveAssociation (dcm4che is served by no registry).
 * Written from its callers in com.melvitro: runs an established association. A reader thread
 * (start / run) takes the incoming PDUs: responses go to the FutureRSP (and DimseListener) of
 * their request, C-CANCEL-RQ to the cancel listener of the operation, requests to the service
 * bound to their SOP class (in one worker thread, in order), A-RELEASE-RQ is answered after the
 * open requests are done. invoke sends a request, release ends the association.
 */
public class ActiveAssociation implements Runnable {

    private static final Logger log = Logger.getLogger(ActiveAssociation.class);

    private final Association assoc;
    private final DcmServiceRegistry services;
    private final Map<Integer, FutureRSP> futures = new HashMap<Integer, FutureRSP>();
    private final Map<Integer, DimseListener> rspListeners = new HashMap<Integer, DimseListener>();
    private final Map<Integer, Integer> rqPcids = new HashMap<Integer, Integer>();
    private final Map<Integer, DimseListener> cancelListeners = new HashMap<Integer, DimseListener>();
    private final ExecutorService worker;
    private Thread reader;
    private volatile boolean done;

    ActiveAssociation(Association assoc, DcmServiceRegistry services) {
        this.assoc = assoc;
        this.services = services;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DcmAssoc-worker-" + assoc.getCallingAET() + "->" + assoc.getCalledAET());
            t.setDaemon(true);
            return t;
        });
    }

    public Association getAssociation() {
        return assoc;
    }

    public String getCalledAET() {
        return assoc.getCalledAET();
    }

    public String getCallingAET() {
        return assoc.getCallingAET();
    }

    public Object getProperty(String key) {
        return assoc.getProperty(key);
    }

    public void putProperty(String key, Object value) {
        assoc.putProperty(key, value);
    }

    /** Starts the reader thread. */
    public void start() {
        reader = new Thread(this, "DcmAssoc-" + assoc.getCallingAET() + "->" + assoc.getCalledAET());
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isRunning() {
        return !done;
    }

    // ------------------------------------------------------------------ requestor side

    public FutureRSP invoke(Dimse rq) throws InterruptedException, IOException {
        return invoke(rq, null);
    }

    /**
     * Sends a request; its responses are given to the returned FutureRSP and, if not null, to
     * the listener. A C-CANCEL-RQ (no response) goes on the context of the request it cancels.
     */
    public FutureRSP invoke(Dimse rq, DimseListener l) throws InterruptedException, IOException {
        Command cmd = rq.getCommand();
        FutureRSP f = new FutureRSP(assoc.dimseTimeout);
        if (cmd.getCommandField() == Command.C_CANCEL_RQ) {
            Dimse d = rq;
            if (rq.pcid() == 0) {
                Integer pcid;
                synchronized (this) {
                    pcid = rqPcids.get(Integer.valueOf(cmd.getMessageIDToBeingRespondedTo()));
                }
                if (pcid == null)
                    throw new IOException("No open request " + cmd.getMessageIDToBeingRespondedTo() + " to cancel");
                d = new Dimse(pcid.intValue(), cmd, null, null);
            }
            assoc.write(d);
            return f;
        }
        Integer id = Integer.valueOf(cmd.getMessageID());
        synchronized (this) {
            futures.put(id, f);
            rqPcids.put(id, Integer.valueOf(rq.pcid()));
            if (l != null)
                rspListeners.put(id, l);
        }
        if (done) {
            f.fail(new IOException("Association closed"));
            return f;
        }
        assoc.write(rq);
        return f;
    }

    /**
     * Sends A-RELEASE-RQ (after the open requests are answered, if waitOnRSP) and waits for the
     * A-RELEASE-RP. Called from a listener in the reader thread it only sends the request.
     */
    public void release(boolean waitOnRSP) throws InterruptedException, IOException {
        if (done || assoc.state != Association.ASSOCIATION_ESTABLISHED)
            return;
        boolean inReader = Thread.currentThread() == reader;
        if (waitOnRSP && !inReader) {
            long end = System.currentTimeMillis() + 60000L;
            while (System.currentTimeMillis() < end) {
                synchronized (this) {
                    if (futures.isEmpty())
                        break;
                    wait(200);
                }
            }
        }
        assoc.writeReleaseRQ();
        if (inReader)
            return;
        if (reader != null)
            reader.join(Math.max(assoc.acTimeout, 5000));
        assoc.close();
    }

    public void addCancelListener(int msgID, DimseListener l) {
        synchronized (cancelListeners) {
            cancelListeners.put(Integer.valueOf(msgID), l);
        }
    }

    public void removeCancelListener(int msgID) {
        synchronized (cancelListeners) {
            cancelListeners.remove(Integer.valueOf(msgID));
        }
    }

    // ------------------------------------------------------------------ reader

    public void run() {
        Association.PDataCollector collector = assoc.new PDataCollector();
        try {
            while (!done) {
                Association.RawPDU r = assoc.readPDU();
                switch (r.type) {
                case 4: {
                    List<Dimse> msgs = collector.add(r.body);
                    for (Dimse d : msgs)
                        received(d);
                    break;
                }
                case 5: // A-RELEASE-RQ
                    for (AssociationListener l : assoc.listeners)
                        l.received(assoc, new AReleaseRQ());
                    worker.shutdown();
                    worker.awaitTermination(10, TimeUnit.MINUTES);
                    assoc.state = Association.AWAITING_RELEASE_RP_WRITE;
                    for (AssociationListener l : assoc.listeners)
                        l.closing(assoc);
                    assoc.writeReleaseRP();
                    finish(null);
                    assoc.closeLater();
                    return;
                case 6: // A-RELEASE-RP
                    for (AssociationListener l : assoc.listeners)
                        l.received(assoc, new AReleaseRP());
                    finish(null);
                    assoc.close();
                    return;
                case 7: { // A-ABORT
                    AAbort a = new AAbort(r.body.length > 2 ? r.body[2] & 0xff : 0, r.body.length > 3 ? r.body[3] & 0xff : 0);
                    for (AssociationListener l : assoc.listeners)
                        l.received(assoc, a);
                    finish(new IOException("Association aborted by peer: " + a));
                    assoc.close();
                    return;
                }
                default:
                    throw new IOException("Unexpected PDU type " + r.type);
                }
            }
        } catch (Exception e) {
            IOException ioe = e instanceof IOException ? (IOException) e : new IOException(e);
            if (!done && assoc.state != Association.CLOSED) {
                log.debug("Association " + assoc + " ended: " + e);
                for (AssociationListener l : assoc.listeners)
                    l.error(assoc, ioe);
            }
            finish(ioe);
            assoc.abort();
        }
    }

    private void finish(IOException e) {
        done = true;
        worker.shutdown();
        synchronized (this) {
            IOException f = e != null ? e : new IOException("Association released");
            for (FutureRSP r : futures.values())
                r.fail(f);
            futures.clear();
            notifyAll();
        }
    }

    private void received(final Dimse d) throws IOException {
        for (AssociationListener l : assoc.listeners)
            l.received(assoc, d);
        Command cmd = d.getCommand();
        if (cmd.isResponse()) {
            Integer id = Integer.valueOf(cmd.getMessageIDToBeingRespondedTo());
            FutureRSP f;
            DimseListener l;
            boolean pending = cmd.isPending();
            synchronized (this) {
                f = futures.get(id);
                l = rspListeners.get(id);
                if (!pending) {
                    futures.remove(id);
                    rspListeners.remove(id);
                    rqPcids.remove(id);
                    notifyAll();
                }
            }
            if (f != null) {
                if (pending)
                    f.addPending(d);
                else
                    f.set(d);
            }
            if (l != null)
                l.dimseReceived(assoc, d);
            return;
        }
        if (cmd.getCommandField() == Command.C_CANCEL_RQ) {
            DimseListener l;
            synchronized (cancelListeners) {
                l = cancelListeners.get(Integer.valueOf(cmd.getMessageIDToBeingRespondedTo()));
            }
            if (l != null)
                l.dimseReceived(assoc, d);
            return;
        }
        worker.execute(() -> serve(d));
    }

    private void serve(Dimse rq) {
        Command cmd = rq.getCommand();
        String cuid = cmd.getAffectedSOPClassUID() != null ? cmd.getAffectedSOPClassUID() : cmd.getRequestedSOPClassUID();
        DcmService s = services == null ? null : services.lookup(cuid);
        if (s == null && services != null)
            s = services.lookup(assoc.getAbstractSyntaxUID(rq.pcid()));
        try {
            if (s == null) {
                Command rsp = org.dcm4che.data.DcmObjectFactory.getInstance().newCommand().initResponse(cmd,
                        Status.NoSuchSOPClass);
                assoc.write(new Dimse(rq.pcid(), rsp, null, null));
                return;
            }
            s.process(this, rq);
        } catch (Exception e) {
            log.warn("Failed to serve " + rq + " on " + assoc, e);
            IOException ioe = e instanceof IOException ? (IOException) e : new IOException(e);
            for (AssociationListener l : assoc.listeners)
                l.error(assoc, ioe);
            assoc.abort();
        } finally {
            removeCancelListener(cmd.getMessageID());
        }
    }

    public String toString() {
        return "Active" + assoc;
    }
}
