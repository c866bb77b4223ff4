/*
 * Logs each SOAP message a V3Client sends or receives and hands the message on to an optional
 * consumer. handle writes a one-line summary to the transaction log of the caller, and the whole
 * message at fine level when that level is on. Unless indexIds is switched off, it also adds the
 * message ids and patient ids found in the body to the structured log. Without a transaction log
 * only a debug line is written, and the consumer is called either way, after the logging.
 */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.datatype.transformer.IITransformer;
import com.lanbelor.hl7v3.extractor.SoapExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Logs the SOAP messages a {@link V3Client} sends and receives: into the transaction log of the
 * caller (content at level fine), with the message and patient ids as index ids of the structured
 * log, and hands each message to an optional consumer (message, true for outgoing).
 */
public class SoapLoggingHandler {

    private static final Logger logger = Logger.getLogger(SoapLoggingHandler.class);

    private ArchiveLogMessage log;
    /**
     * Starts empty rather than null so that the summary text never contains "null"; the setter
     * maps null back to empty.
     */
    private String loggingContext = "";
    private boolean indexIds = true;
    private BiConsumer<SOAPMessage, Boolean> loggingConsumer;

    public void setLogger(ArchiveLogMessage log) {
        this.log = log;
    }

    public ArchiveLogMessage getLogger() {
        return log;
    }

    /**
     * @param loggingContext prefix of the log entries, e.g. "ZPI"
     */
    public void setLoggingContext(String loggingContext) {
        this.loggingContext = loggingContext == null ? "" : loggingContext;
    }

    public String getLoggingContext() {
        return loggingContext;
    }

    /**
     * @param indexIds add the message and patient ids of each message to the index ids of the
     *            structured log (default true)
     */
    public void setIndexIds(boolean indexIds) {
        this.indexIds = indexIds;
    }

    public boolean isIndexIds() {
        return indexIds;
    }

    /**
     * @param loggingConsumer called with each message and true for an outgoing one, may be null
     */
    public void setLoggingConsumer(BiConsumer<SOAPMessage, Boolean> loggingConsumer) {
        this.loggingConsumer = loggingConsumer;
    }

    /**
     * Logs one message.
     *
     * @param outbound true for a request sent, false for an answer received
     */
    public void handle(SOAPMessage message, boolean outbound, String endpoint) {
        // A null message returns before the consumer is reached, so the consumer only ever sees
        // real messages.
        if (message == null) {
            return;
        }
        // With context ZPI, an outgoing message gives "ZPI request to " followed by the endpoint.
        // With no context set, the text starts with a space.
        String what = loggingContext + " " + (outbound ? "request to " : "response from ") + endpoint;
        if (log != null) {
            log.addInfo(what);
            // The whole message is serialized only when fine logging is on, because it takes a
            // full write of the message. A write failure is logged in its place and the rest of
            // handle still runs.
            if (log.shouldLogFine()) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    message.writeTo(out);
                    log.addFine(what + ":\n" + out.toString("UTF-8"));
                } catch (Exception e) {
                    log.addFine(what + ": cannot write message: " + e.getMessage());
                }
            }
            // Indexing needs a structured log as well as the transaction log. Extraction failures
            // go only to the debug logger, so an unreadable body doesn't break the call that is
            // being logged.
            if (indexIds && log.stl() != null) {
                try {
                    for (String id : SoapExtractor.extractMessageIds(message.getSOAPBody())) {
                        log.stl().addIndexIDs(id);
                    }
                    List<II> ids = SoapExtractor.extractPatientGroupedIds(message.getSOAPBody());
                    // The patient id list may be null, and then no patient id is added while the
                    // message ids already added stay.
                    if (ids != null) {
                        for (II ii : ids) {
                            log.stl().addPatID(IITransformer.toCXFormat(ii, null));
                        }
                    }
                } catch (Exception e) {
                    logger.debug("cannot index ids: " + e.getMessage());
                }
            }
        } else {
            // Without a transaction log only this summary line is written, at debug level.
            logger.debug(what);
        }
        if (loggingConsumer != null) {
            // Exceptions thrown by the consumer are not caught here and pass up to V3Client.send.
            loggingConsumer.accept(message, outbound);
        }
    }
}
