/*
 * Reads a record added message (PRPA_IN201301UV02) by following controlActProcess, the first
 * subject, the registration event and subject1 to the patient, returning null where the path
 * breaks.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/**
 * Reads Patient Registry Record Added messages (PRPA_IN201301UV02).
 */
public class RecordAddedExtractor extends MessageExtractor {

    /**
     * @return the patient of the (first) registration event, null if there is none
     */
    public static PRPAMT201301UV02Patient extractPatient(PRPAIN201301UV02 message) {
        if (message == null || message.getControlActProcess() == null) {
            return null;
        }
        // Only the first subject is considered.
        PRPAIN201301UV02MFMIMT700701UV01Subject1 s = first(message.getControlActProcess().getSubject());
        if (s == null || s.getRegistrationEvent() == null || s.getRegistrationEvent().getSubject1() == null) {
            return null;
        }
        return s.getRegistrationEvent().getSubject1().getPatient();
    }
}
