/*
 * Reads a merge message (PRPA_IN201304UV02). A private helper walks controlActProcess and its
 * first subject to the registration event. The two public methods start from that event: one to
 * the surviving patient, one through replacementOf and priorRegistration to the ids of the
 * replaced registration.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01PriorRegistration;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Patient Registry Duplicates Resolved (merge) messages (PRPA_IN201304UV02): the surviving
 * patient and the ids of the replaced (donor) registration.
 */
public class DuplicatesResolvedExtractor extends MessageExtractor {

    /**
     * Shared null-guarded path; any missing level yields null, and both public methods rely on
     * this to stay null-free.
     */
    private static PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent registrationEvent(PRPAIN201304UV02 message) {
        if (message == null || message.getControlActProcess() == null) {
            return null;
        }
        // Only the first subject is considered; further subjects in the control act are ignored.
        PRPAIN201304UV02MFMIMT700701UV01Subject1 s = first(message.getControlActProcess().getSubject());
        return s == null ? null : s.getRegistrationEvent();
    }

    /**
     * @return the surviving patient, null if there is none
     */
    public static PRPAMT201303UV02Patient extractPatient(PRPAIN201304UV02 message) {
        PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent ev = registrationEvent(message);
        return (ev == null || ev.getSubject1() == null) ? null : ev.getSubject1().getPatient();
    }

    /**
     * @return the ids of the replaced patient (replacementOf/priorRegistration/subject1/
     *         priorRegisteredRole/id): the live list of the first prior registered role, so changes
     *         go into the message; a new empty list if the message has none
     */
    public static List<II> extractReplacementIDs(PRPAIN201304UV02 message) {
        PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent ev = registrationEvent(message);
        if (ev != null) {
            // Scans the replacementOf entries in order and stops at the first one with a complete
            // path down to a prior registered role.
            for (MFMIMT700701UV01ReplacementOf r : ev.getReplacementOf()) {
                MFMIMT700701UV01PriorRegistration prior = r.getPriorRegistration();
                if (prior != null && prior.getSubject1() != null && prior.getSubject1().getPriorRegisteredRole() != null) {
                    // The role's own id list is returned, not a copy, so adding to or removing
                    // from it edits the message.
                    return prior.getSubject1().getPriorRegisteredRole().getId();
                }
            }
        }
        // The fallback is a new list detached from the message, so changes to it have no effect on
        // the message.
        return new ArrayList<II>();
    }
}
