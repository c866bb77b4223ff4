package org.dcm4che.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.FutureRSP (dcm4che is served by no registry): the
 * responses to one invoked request; get() waits for the final one, listPending() gives the
 * pending ones (e.g. C-FIND matches) received before it.
 */
public class FutureRSP {

    private final List<Dimse> pending = new ArrayList<Dimse>();
    private Dimse rsp;
    private IOException failure;
    private final long timeout;

    FutureRSP(long timeout) {
        this.timeout = timeout;
    }

    synchronized void addPending(Dimse d) {
        pending.add(d);
    }

    synchronized void set(Dimse d) {
        rsp = d;
        notifyAll();
    }

    synchronized void fail(IOException e) {
        if (rsp == null) {
            failure = e;
            notifyAll();
        }
    }

    public synchronized boolean isReady() {
        return rsp != null || failure != null;
    }

    /**
     * Waits for the final response (at most the DIMSE timeout, if one is set).
     *
     * @throws IOException if the association ended or the wait timed out first
     */
    public synchronized Dimse get() throws InterruptedException, IOException {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        while (rsp == null && failure == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new IOException("Timeout waiting for DIMSE response");
            wait(Math.min(left, 1000L));
        }
        if (rsp == null)
            throw failure;
        return rsp;
    }

    public synchronized List<Dimse> listPending() {
        return new ArrayList<Dimse>(pending);
    }
}
