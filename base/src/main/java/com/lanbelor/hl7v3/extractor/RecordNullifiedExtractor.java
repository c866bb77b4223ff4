/*
 * Reads a record nullified message (PRPA_IN201303UV02) by following controlActProcess, the first
 * subject, the registration event and subject1 to the patient, returning null where the path
 * breaks.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;

/**
 * Reads Patient Registry Record Nullified messages (PRPA_IN201303UV02).
 */
public class RecordNullifiedExtractor extends MessageExtractor {

    /**
     * @return the patient of the (first) registration event, null if there is none
     */
    public static PRPAMT201305UV02Patient extractPatient(PRPAIN201303UV02 message) {
        if (message == null || message.getControlActProcess() == null) {
            return null;
        }
        // Only the first subject is considered.
        PRPAIN201303UV02MFMIMT700701UV01Subject1 s = first(message.getControlActProcess().getSubject());
        if (s == null || s.getRegistrationEvent() == null || s.getRegistrationEvent().getSubject1() == null) {
            return null;
        }
        return s.getRegistrationEvent().getSubject1().getPatient();
    }
}
