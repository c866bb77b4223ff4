/*
 * Reads the transmission wrapper shared by all HL7 v3 messages. Static methods return the first id
 * of the sender or first receiver device, or of the organization that device acts for through
 * asAgent and representedOrganization. The protected helper first is used by the subclasses for
 * their own lists. Every method returns null instead of throwing when a level is missing.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Agent;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Device;
import com.lanbelor.hl7v3.ws.common.MCCIMT000100UV01Organization;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;

/**
 * Reads the transmission wrapper of HL7 v3 messages: sender and receiver device and organization.
 * The extractors of the single message kinds extend it.
 */
public class MessageExtractor {

    /**
     * @return the first id of the sender device, null if there is none
     */
    public static II extractSenderID(Message message) {
        // The sender is a single element, while receivers form a list; both paths end in the same
        // private helpers.
        return (message == null || message.getSender() == null) ? null : deviceId(message.getSender().getDevice());
    }

    /**
     * @return the first id of the organization the sender device acts for, null if there is none
     */
    public static II extractSenderOrganizationID(Message message) {
        return (message == null || message.getSender() == null) ? null : organizationId(message.getSender().getDevice());
    }

    /**
     * @return the first id of the (first) receiver device, null if there is none
     */
    public static II extractReceiverID(Message message) {
        // Only the first receiver is used; messages with several receivers give the first device's
        // id.
        return (message == null || message.getReceiver().isEmpty()) ? null : deviceId(message.getReceiver().get(0).getDevice());
    }

    /**
     * @return the first id of the organization of the (first) receiver device, null if there is
     *         none
     */
    public static II extractReceiverOrganizationID(Message message) {
        return (message == null || message.getReceiver().isEmpty()) ? null : organizationId(message.getReceiver().get(0).getDevice());
    }

    /**
     * @return the id of the message
     */
    public static II extractMessageID(Message message) {
        return message == null ? null : message.getId();
    }

    /**
     * Returns null for both a null list and an empty one, which lets callers chain null checks in
     * one expression.
     */
    protected static <T> T first(List<T> list) {
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    private static II deviceId(MCCIMT000100UV01Device device) {
        return device == null ? null : first(device.getId());
    }

    private static II organizationId(MCCIMT000100UV01Device device) {
        // asAgent and representedOrganization are JAXB wrappers, so the wrapper and its value are
        // both checked at each step.
        if (device == null || device.getAsAgent() == null || device.getAsAgent().getValue() == null) {
            return null;
        }
        MCCIMT000100UV01Agent agent = device.getAsAgent().getValue();
        if (agent.getRepresentedOrganization() == null || agent.getRepresentedOrganization().getValue() == null) {
            return null;
        }
        MCCIMT000100UV01Organization org = agent.getRepresentedOrganization().getValue();
        // Only the organization's first id is returned.
        return first(org.getId());
    }
}
