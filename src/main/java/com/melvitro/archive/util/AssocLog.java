/*
 * Keeps one log message per service for a single association, keyed by the action's name, together
 * with the sender and receiver titles, socket text and error/warn flags. getLoggerFor returns the
 * cached message or creates and caches a new one, and log() writes every cached message.
 */
package com.melvitro.archive.util;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLType;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;

import org.dcm4che.net.Association;

public class AssocLog extends HashMap {
    private String sender;
    private String receiver;
    /**
     * The error and warn flags are only changed through their setters.
     */
    private boolean hasError = false;
    private boolean hasWarn = false;
    private ArchiveLogMessage lastUsedLogger = null;
    private String socketInfo = "";
    private String ip = null;

    public AssocLog(String sender, String receiver) {
        this.receiver = receiver;
        this.sender = sender;
    }

    public AssocLog(Association assoc) {
        this.receiver = assoc.getCalledAET();
        this.sender = assoc.getCallingAET();
        // Records the remote address and the local port of the association's socket.
        this.socketInfo = "Socket[addr=" + assoc.getSocket() .getInetAddress() + ",port=" + assoc.getSocket() .getLocalPort() + "]";
    }

    public AssocLog(String called, String calling, String socketInfo) {
        this.receiver = called;
        this.sender = calling;
        this.socketInfo = socketInfo;
    }

    /**
     * The InetAddress parameter hides the sender field, so the message text shows the remote
     * address rather than the calling title. Because messages are cached by service name, later
     * calls for the same service reuse the first message and ignore their own sub, actor and
     * instance.
     */
    public ArchiveLogMessage getLoggerFor(Action service, String sub, STLActor actor, STLActorInstance instance, InetAddress sender) {
        ArchiveLogMessage log = (ArchiveLogMessage) get(service.getName());
        if (log != null) {
            lastUsedLogger = log;
            return log;
        }
        log = new ArchiveLogMessage(service, " sender = " + sender + " receiver = " + receiver + " " + sub + " " + socketInfo, STLType.Backend.name(), actor.name(), (String) instance.value());
        ArchiveLogMessage message = log;
        // Index IDs and init hosts are added only when STL logging is enabled, and the host
        // entries only when an address is given.
        if (ArchiveLogMessage.useSTL()) {
            log.stl().addIndexIDs(receiver);
            if (sender != null) {
                log.stl().addIndexIDs(sender.getHostName());
                log.stl().addIndexIDs(sender.getHostAddress());
                log.stl().addInitHost(sender.getHostName());
                log.stl().addInitHost(sender.getHostAddress());
            }
        }
        put(service.getName(), log);
        lastUsedLogger = log;
        return log;
    }

    /**
     * Writes each cached message without clearing the map.
     */
    public void log() {
        Iterator it = keySet().iterator();
        while (it.hasNext()) {
            ((ArchiveLogMessage) get(it.next())).log();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isHasWarn() {
        return hasWarn;
    }

    public void setHasWarn(boolean hasWarn) {
        this.hasWarn = hasWarn;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public ArchiveLogMessage getLastUsedLogger() {
        return lastUsedLogger;
    }
}
