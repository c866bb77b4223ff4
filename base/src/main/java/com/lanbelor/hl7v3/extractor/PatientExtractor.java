/*
 * Reads patients of any PRPA_MT2013xx model through the shared Patient, Person and OtherIDs
 * interfaces. extractPerson unwraps the patient person, and the gender and birth time readers
 * build on it. extractGroupedIDs merges the patient ids with the ids of all other-id entries.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads patients of any of the PRPA_MT2013xx models.
 */
public class PatientExtractor {

    /**
     * @return the person of the patient, null if there is none
     */
    public static Person<? extends OtherIDs> extractPerson(Patient patient) {
        if (patient == null || patient.getPatientPerson() == null) {
            return null;
        }
        // The patient person is a JAXBElement; its value may still be null, and the callers below
        // treat that like a missing person.
        return patient.getPatientPerson().getValue();
    }

    /**
     * @return the identifiers of the patient followed by the identifiers of all its other ids
     *         (asOtherIDs), a new list
     */
    public static List<II> extractGroupedIDs(Patient patient) {
        List<II> ret = new ArrayList<II>();
        if (patient == null) {
            return ret;
        }
        // The patient's own ids come first, then the other-id ids, each group in list order. For
        // example, ids A and B plus one other-id entry with C give A, B, C.
        ret.addAll(patient.getId());
        Person<? extends OtherIDs> person = extractPerson(patient);
        if (person != null) {
            // Every asOtherIDs entry is included, not just the first one.
            for (OtherIDs other : person.getAsOtherIDs()) {
                ret.addAll(other.getId());
            }
        }
        return ret;
    }

    /**
     * @return the code of the administrative gender (e.g. "F"), null if none
     */
    public static String extractAdministrativeGenderCode(Patient patient) {
        Person<? extends OtherIDs> person = extractPerson(patient);
        // Only the code of the gender is returned; code system and display name are dropped.
        return (person == null || person.getAdministrativeGenderCode() == null) ? null : person.getAdministrativeGenderCode().getCode();
    }

    /**
     * @return the birth time as HL7 time stamp (e.g. "19630804"), null if none
     */
    public static String extractHL7BirthTime(Patient patient) {
        Person<? extends OtherIDs> person = extractPerson(patient);
        return (person == null || person.getBirthTime() == null) ? null : person.getBirthTime().getValue();
    }
}
