/*
 * Combines building a feed message with filling its current patient, so one object handles both
 * the message envelope and the patient data.
 */
package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

/**
 * Builds a patient feed message (record added, revised, nullified, duplicates resolved); the patient
 * methods work on the patient currently in the message.
 *
 * @param <M> the message class
 * @param <P> the patient class of the message
 */
public interface FeedMessageCreator<M extends Message, P extends Patient> extends MessageCreator<M>, PatientCreator<P> {

    /**
     * Sets the custodian of the registration event (the organization responsible for the record).
     *
     * @param id the id of the organization
     * @param name its name, null for none
     */
    void addCustodian(II id, String name);

    /**
     * Adds a reason code to the control act process of the message.
     */
    void addControlActProcessReasonCode(CE code);
}
