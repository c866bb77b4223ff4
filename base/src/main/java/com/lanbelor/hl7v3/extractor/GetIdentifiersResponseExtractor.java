/*
 * Reads a PIX v3 query response (PRPA_IN201310UV02). extractPatient follows the first subject down
 * to its patient, and the two id methods start from that patient. They return the message's own
 * lists, or null when the path breaks.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;

import java.util.List;

/**
 * Reads Patient Registry Get Identifiers Responses (PRPA_IN201310UV02, PIX v3 query response).
 */
public class GetIdentifiersResponseExtractor extends AcknowledgementExtractor {

    /**
     * @return the patient of the (first) subject, null if there is none
     */
    public static PRPAMT201304UV02Patient extractPatient(PRPAIN201310UV02 message) {
        if (message == null || message.getControlActProcess() == null) {
            return null;
        }
        // Only the first subject is read; a response with several subjects yields the first one's
        // patient.
        PRPAIN201310UV02MFMIMT700711UV01Subject1 s = first(message.getControlActProcess().getSubject());
        if (s == null || s.getRegistrationEvent() == null || s.getRegistrationEvent().getSubject1() == null) {
            return null;
        }
        return s.getRegistrationEvent().getSubject1().getPatient();
    }

    /**
     * @return the identifiers of the patient (live list), null if the response has no patient
     */
    public static List<II> extractPatientIDs(PRPAIN201310UV02 message) {
        PRPAMT201304UV02Patient p = extractPatient(message);
        // The patient's id list is returned as is, so changes reach the message. Here null means
        // no patient, unlike the empty lists of the query extractors.
        return p == null ? null : p.getId();
    }

    /**
     * @return the other identifiers of the patient's person (live list), null if there is no
     *         person
     */
    public static List<PRPAMT201304UV02OtherIDs> extractPatientOtherIDs(PRPAIN201310UV02 message) {
        PRPAMT201304UV02Patient p = extractPatient(message);
        // The patient person is a JAXBElement, so both the wrapper and its value are checked
        // before the asOtherIDs list is taken.
        if (p == null || p.getPatientPerson() == null || p.getPatientPerson().getValue() == null) {
            return null;
        }
        return p.getPatientPerson().getValue().getAsOtherIDs();
    }
}
