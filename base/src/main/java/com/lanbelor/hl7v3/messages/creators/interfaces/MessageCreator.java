/*
 * Declares the envelope operations shared by the message builders: one sender, any number of
 * receivers, and access to the message being built.
 */
package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

/**
 * Builds an HL7 v3 message.
 *
 * @param <M> the message class
 */
public interface MessageCreator<M extends Message> {

    /**
     * @param deviceId the id of the sending device
     * @param organizationId the id of the organization the device acts for, null for none
     */
    void setSender(II deviceId, II organizationId);

    /**
     * @param deviceId the id of the receiving device
     * @param organizationId the id of the organization the device acts for, null for none
     */
    void addReceiver(II deviceId, II organizationId);

    /**
     * Returns the message under construction.
     */
    M getMessage();
}
