/*
 * Reads a PDQ or XCPD response (PRPA_IN201306UV02). extractPatients collects the patient of every
 * complete subject path. Counting and indexed access are built on that list and rebuild it on
 * every call, while the query acknowledgement is read directly from the control act.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Patient Registry Find Candidates Responses (PRPA_IN201306UV02, PDQ v3 and XCPD).
 */
public class FindCandidatesResponseExtractor extends AcknowledgementExtractor {

    /**
     * @return the patients of all subjects in order, a new list
     */
    public static List<PRPAMT201310UV02Patient> extractPatients(PRPAIN201306UV02 message) {
        List<PRPAMT201310UV02Patient> ret = new ArrayList<PRPAMT201310UV02Patient>();
        if (message != null && message.getControlActProcess() != null) {
            for (PRPAIN201306UV02MFMIMT700711UV01Subject1 s : message.getControlActProcess().getSubject()) {
                // Subjects with a missing registration event, subject1 or patient are skipped, so
                // indices count only the patients actually present.
                if (s.getRegistrationEvent() != null && s.getRegistrationEvent().getSubject1() != null
                        && s.getRegistrationEvent().getSubject1().getPatient() != null) {
                    ret.add(s.getRegistrationEvent().getSubject1().getPatient());
                }
            }
        }
        return ret;
    }

    /**
     * @return the number of patients found
     */
    public static int countPatient(PRPAIN201306UV02 message) {
        // Rebuilds the whole list just to take its size.
        return extractPatients(message).size();
    }

    /**
     * @param index 0 for the first patient
     * @return the patient, null if there are not that many
     */
    public static PRPAMT201310UV02Patient extractPatient(PRPAIN201306UV02 message, int index) {
        List<PRPAMT201310UV02Patient> l = extractPatients(message);
        // Negative and out-of-range indices both yield null instead of throwing. For example, with
        // two patients, index 2 gives null.
        return (index < 0 || index >= l.size()) ? null : l.get(index);
    }

    /**
     * @return the query acknowledgement, null if there is none
     */
    public static MFMIMT700711UV01QueryAck extractQueryAck(PRPAIN201306UV02 message) {
        // The queryAck is returned as found; a control act without one also gives null.
        return (message == null || message.getControlActProcess() == null) ? null : message.getControlActProcess().getQueryAck();
    }
}
