/*
 * Builds ATNA audit messages for HL7 v3 transactions this side answers. Subclasses create the
 * audits through createAudits; getAudits then sets the event time of all of them to the start of
 * the transaction. The helpers turn the MessageInfo and the request's sender and receiver ids into
 * the source and destination participants, and the request id into the message id bytes.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.hl7v3.datatype.transformer.IITransformer;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the creators of the ATNA audit messages (DICOM Supplement 95) of HL7 v3 transactions
 * answered by this side: the requester is the source, this service the destination.
 */
public abstract class AuditMessageCreator {

    /**
     * Passed unchanged to the subclasses' builders; null leaves the choice to them.
     */
    protected final String auditSourceID;
    protected final boolean failure;
    protected final IHE_ACTOR actor;
    protected final MessageInfo info;
    protected final Message request;

    /**
     * @param auditSourceID the audit source id, null for the destination's id
     * @param failure true if the transaction failed
     * @param actor the actor this side plays
     * @param info the network facts of the exchange
     * @param request the request message
     */
    protected AuditMessageCreator(String auditSourceID, boolean failure, IHE_ACTOR actor, MessageInfo info, Message request) {
        this.auditSourceID = auditSourceID;
        this.failure = failure;
        this.actor = actor;
        this.info = info;
        this.request = request;
    }

    /**
     * @param elapsedMillis the time since the transaction started; the event time of the audits is
     *            that start
     * @return the audit messages of the transaction
     */
    public List<Audit> getAudits(long elapsedMillis) {
        List<Audit> audits = createAudits();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Event time is now minus the elapsed time: at 12:00:00.500 UTC with 250 ms elapsed it is
        // "…T12:00:00.250Z"; negative values count as 0, so the time is never in the future.
        String time = df.format(new Date(System.currentTimeMillis() - Math.max(0, elapsedMillis)));
        for (Audit a : audits) {
            // Only direct children of each audit's root element named EventIdentification get the
            // time.
            for (Node n = a.getXML().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "EventIdentification".equals(n.getNodeName())) {
                    ((Element) n).setAttribute("EventDateTime", time);
                }
            }
        }
        return audits;
    }

    /**
     * @return the audits, event time now
     */
    protected abstract List<Audit> createAudits();

    protected EventOutcomeIndicatorCodes outcome() {
        // Any failure is reported as a serious failure; there is no minor-failure outcome.
        return failure ? EventOutcomeIndicatorCodes.SERIOUS_FAILURE : EventOutcomeIndicatorCodes.NOMINAL_SUCCESS;
    }

    /**
     * @return the requester: its ReplyTo address (anonymous if none), its sending device as
     *         alternative user id, "Sender ID" as user name (AuditUserHandler puts the user of the
     *         request's assertion there), its IP address as network access point
     */
    protected ActiveParticipant source() {
        String userId = info.getReplyTo() != null ? info.getReplyTo() : "http://www.w3.org/2005/08/addressing/anonymous";
        // Prefers the IP address and falls back to the host name, which also changes the access
        // point type.
        String addr = info.getRemoteAddress() != null ? info.getRemoteAddress() : info.getRemoteHost();
        return new ActiveParticipant(userId, deviceName(MessageExtractor.extractSenderID(request), null), "Sender ID", addr, accessPointType(addr));
    }

    /**
     * @return this service: its endpoint (To) as user id, the receiving device as alternative user
     *         id, "Receiver ID" as user name, the host of the endpoint as network access point
     */
    protected ActiveParticipant destination() {
        String host = null;
        try {
            // An unparsable To URI or one without a host leaves the host null, and then the access
            // point type is null too.
            host = info.getTo() == null ? null : new URI(info.getTo()).getHost();
        } catch (Exception e) {
            host = null;
        }
        return new ActiveParticipant(info.getTo(), deviceName(MessageExtractor.extractReceiverID(request), null), "Receiver ID", host,
                accessPointType(host));
    }

    private static String deviceName(II id, String unknown) {
        if (id == null || id.getRoot() == null) {
            return unknown;
        }
        // Ids are written root^extension, or just the root when there is no extension; without a
        // root the unknown value is returned.
        return id.getExtension() == null ? id.getRoot() : id.getRoot() + "^" + id.getExtension();
    }

    /** 2 for an IP address, 1 for a machine name */
    private static String accessPointType(String address) {
        if (address == null) {
            return null;
        }
        // Digits and dots only, or anything containing a colon (such as an IPv6 address), count as
        // an IP address ("2"); everything else is a machine name ("1").
        return address.matches("[0-9.]+|.*:.*") ? "2" : "1";
    }

    /**
     * @return the identifiers in CX form (id^^^&root&ISO)
     */
    protected static List<String> toCX(List<? extends II> ids) {
        List<String> ret = new ArrayList<String>();
        if (ids != null) {
            for (II id : ids) {
                // Ids without an extension are dropped, as CX needs the id value.
                if (id != null && id.getExtension() != null) {
                    ret.add(IITransformer.toCXFormat(id, null));
                }
            }
        }
        return ret;
    }

    /**
     * @return the id of the request as root^extension, UTF-8
     */
    protected byte[] messageId() {
        II id = request == null ? null : request.getId();
        if (id == null) {
            return null;
        }
        // Same root^extension form as the device names; a new array is built on each call.
        String s = id.getExtension() == null ? id.getRoot() : id.getRoot() + "^" + id.getExtension();
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
