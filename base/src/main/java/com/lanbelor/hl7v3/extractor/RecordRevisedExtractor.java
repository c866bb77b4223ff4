/*
 * Reads a record revised message (PRPA_IN201302UV02) by following controlActProcess, the first
 * subject, the registration event and subject1 to the patient, returning null where any step is
 * missing.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;

/**
 * Reads Patient Registry Record Revised messages (PRPA_IN201302UV02), also used as update
 * notification.
 */
public class RecordRevisedExtractor extends MessageExtractor {

    /**
     * @return the patient of the (first) registration event, null if there is none
     */
    public static PRPAMT201302UV02Patient extractPatient(PRPAIN201302UV02 message) {
        if (message == null || message.getControlActProcess() == null) {
            return null;
        }
        // Only the first subject is considered.
        PRPAIN201302UV02MFMIMT700701UV01Subject1 s = first(message.getControlActProcess().getSubject());
        if (s == null || s.getRegistrationEvent() == null || s.getRegistrationEvent().getSubject1() == null) {
            return null;
        }
        return s.getRegistrationEvent().getSubject1().getPatient();
    }
}
