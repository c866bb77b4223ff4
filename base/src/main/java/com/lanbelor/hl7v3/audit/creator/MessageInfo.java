/*
 * Holds the network and WS-Addressing values of one SOAP exchange, set once in the constructor.
 * Nothing is checked, so any value may be null; AuditMessageCreator falls back for a null ReplyTo,
 * address or To.
 */
package com.lanbelor.hl7v3.audit.creator;

/**
 * The network facts of an audited SOAP exchange.
 */
public class MessageInfo {

    /**
     * Preferred over remoteHost as the requester's network access point.
     */
    private final String remoteAddress;
    private final String remoteHost;
    /**
     * Becomes the source participant's user id; when null, the anonymous WS-Addressing address is
     * used.
     */
    private final String replyTo;
    private final String action;
    /**
     * Its host, when it parses as a URI, becomes the destination's access point.
     */
    private final String to;
    private final String messageId;

    /**
     * @param remoteAddress the IP address of the requester
     * @param remoteHost the host name of the requester
     * @param replyTo the WS-Addressing ReplyTo of the request (the requester's endpoint)
     * @param action the SOAP action
     * @param to the WS-Addressing To of the request (the endpoint of the service)
     * @param messageId the WS-Addressing MessageID of the request
     */
    public MessageInfo(String remoteAddress, String remoteHost, String replyTo, String action, String to, String messageId) {
        this.remoteAddress = remoteAddress;
        this.remoteHost = remoteHost;
        this.replyTo = replyTo;
        this.action = action;
        this.to = to;
        this.messageId = messageId;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getAction() {
        return action;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }
}
