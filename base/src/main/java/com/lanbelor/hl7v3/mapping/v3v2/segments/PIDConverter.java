/*
 * Maps a v3 patient onto one PID segment through convertPID, which writes field after field. It
 * uses set to skip null values and setName to write XPN names. Identifiers come from
 * PatientExtractor and must exist. Everything after PID-3 comes from the patient's person and is
 * skipped when there is none. Each repeating field (PID-3, PID-5, PID-11, PID-13) keeps its own
 * counter, restarted at 0.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.mapping.MapperConfiguration;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02PersonalRelationship;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.OtherIDs;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;

import java.util.List;

/**
 * Writes an HL7 v3 patient into an HL7 v2 PID segment.
 */
public class PIDConverter {

    /**
     * Fills PID-3 (ids and other ids), PID-5 (names), PID-6 (mother's maiden name), PID-7 (birth
     * time), PID-8 (gender), PID-11 (addresses), PID-13 (telecom), PID-16 (marital status), PID-29
     * and PID-30 (deceased).
     *
     * @param pid an empty PID segment
     * @throws MappingException if the patient has no identifier
     */
    public static void convertPID(Segment pid, Patient patient, MapperConfiguration configuration) throws MappingException, HL7Exception {
        // Both checks throw before anything is written, so a failed call leaves pid untouched.
        if (patient == null) {
            throw new MappingException("no patient to map");
        }
        List<II> ids = PatientExtractor.extractGroupedIDs(patient);
        if (ids.isEmpty()) {
            throw new MappingException("patient without identifier");
        }
        int rep = 0;
        for (II id : ids) {
            // Ids without an extension are skipped and take no repetition. If every id lacks one,
            // PID-3 stays empty and no error is raised.
            if (id.getExtension() == null) {
                continue;
            }
            Terser.set(pid, 3, rep, 1, 1, id.getExtension());
            set(pid, 3, rep, 4, 1, id.getAssigningAuthorityName());
            // The root and the universal id type are written together as PID-3.4.2 and 3.4.3, only
            // when a root exists.
            if (id.getRoot() != null) {
                Terser.set(pid, 3, rep, 4, 2, id.getRoot());
                Terser.set(pid, 3, rep, 4, 3, configuration.getUniversalIdType());
            }
            set(pid, 3, rep, 5, 1, configuration.getIdentifierTypeCode());
            rep++;
        }
        Person<? extends OtherIDs> person = PatientExtractor.extractPerson(patient);
        // Without a person only PID-3 is filled and the method returns normally.
        if (person == null) {
            return;
        }
        rep = 0;
        for (PN pn : person.getName()) {
            // The counter moves only when setName wrote something, so a name without family and
            // given parts leaves no empty repetition.
            if (setName(pid, 5, rep, pn)) {
                rep++;
            }
        }
        for (PRPAMT201310UV02PersonalRelationship rel : person.getPersonalRelationship()) {
            // Only relationships coded MTH whose holder has at least one name are used, and only
            // the holder's first name goes to PID-6. A later MTH relationship writes over
            // repetition 0 again.
            if (rel.getCode() != null && "MTH".equals(rel.getCode().getCode()) && rel.getRelationshipHolder1() != null
                    && rel.getRelationshipHolder1().getValue() != null && !rel.getRelationshipHolder1().getValue().getName().isEmpty()) {
                setName(pid, 6, 0, rel.getRelationshipHolder1().getValue().getName().get(0));
            }
        }
        if (person.getBirthTime() != null) {
            set(pid, 7, 0, 1, 1, person.getBirthTime().getValue());
        }
        if (person.getAdministrativeGenderCode() != null) {
            set(pid, 8, 0, 1, 1, person.getAdministrativeGenderCode().getCode());
        }
        rep = 0;
        for (AD ad : person.getAddr()) {
            AddressHolder h = new AddressHolder(ad);
            String street = h.getStreetAddressLine();
            // Without a street line, street name and house number are joined, e.g. Main Street and
            // 12 give Main Street 12. A house number without a street name is not written.
            if (street == null && h.getStreetName() != null) {
                street = h.getStreetName() + (h.getHouseNumber() != null ? " " + h.getHouseNumber() : "");
            }
            set(pid, 11, rep, 1, 1, street);
            set(pid, 11, rep, 3, 1, h.getCity());
            set(pid, 11, rep, 4, 1, h.getState());
            set(pid, 11, rep, 5, 1, h.getPostalCode());
            set(pid, 11, rep, 6, 1, h.getCountry());
            // Only the first address use code goes to PID-11.7.
            if (!ad.getUse().isEmpty()) {
                set(pid, 11, rep, 7, 1, ad.getUse().get(0));
            }
            // Every address takes a repetition, even one whose parts are all null.
            rep++;
        }
        rep = 0;
        for (TEL tel : person.getTelecom()) {
            String v = tel.getValue();
            // A telecom without a value is skipped without using a repetition.
            if (v == null) {
                continue;
            }
            // mailto: values become an email entry: use code NET, type Internet, and the address
            // without the scheme in PID-13.4. All other values go to PID-13.1 with a leading tel:
            // removed.
            if (v.startsWith("mailto:")) {
                Terser.set(pid, 13, rep, 2, 1, "NET");
                Terser.set(pid, 13, rep, 3, 1, "Internet");
                Terser.set(pid, 13, rep, 4, 1, v.substring(7));
            } else {
                Terser.set(pid, 13, rep, 1, 1, v.startsWith("tel:") ? v.substring(4) : v);
            }
            rep++;
        }
        if (person.getMaritalStatusCode() != null) {
            set(pid, 16, 0, 1, 1, person.getMaritalStatusCode().getCode());
        }
        if (person.getDeceasedTime() != null) {
            set(pid, 29, 0, 1, 1, person.getDeceasedTime().getValue());
        }
        if (person.getDeceasedInd() != null && person.getDeceasedInd().isValue() != null) {
            // Written only when the indicator has a value; true gives Y, false gives N.
            Terser.set(pid, 30, 0, 1, 1, person.getDeceasedInd().isValue() ? "Y" : "N");
        }
    }

    private static void set(Segment s, int field, int rep, int comp, int sub, String value) throws HL7Exception {
        // A null value leaves the component unwritten instead of passing null to Terser.set.
        if (value != null) {
            Terser.set(s, field, rep, comp, sub, value);
        }
    }

    /**
     * XPN: family (1), given (2), further given names (3), suffix (4), prefix (5), use L as type (7)
     *
     * @return false for a name without parts
     */
    private static boolean setName(Segment s, int field, int rep, EN name) throws HL7Exception {
        EntityNameHolder h = new EntityNameHolder(name);
        // A name counts as empty when it has neither a family nor a given part, so a prefix or
        // suffix alone is never written.
        if (h.getFamily().isEmpty() && h.getGiven().isEmpty()) {
            return false;
        }
        if (!h.getFamily().isEmpty()) {
            set(s, field, rep, 1, 1, h.getFamily().get(0).getValue());
        }
        if (!h.getGiven().isEmpty()) {
            set(s, field, rep, 2, 1, h.getGiven().get(0).getValue());
            // Given names after the first are joined with spaces into component 3, e.g. given A,
            // B, C give A in component 2 and B C in component 3.
            StringBuilder middle = new StringBuilder();
            for (int i = 1; i < h.getGiven().size(); i++) {
                if (middle.length() > 0) {
                    middle.append(' ');
                }
                middle.append(h.getGiven().get(i).getValue());
            }
            if (middle.length() > 0) {
                set(s, field, rep, 3, 1, middle.toString());
            }
        }
        if (!h.getSuffix().isEmpty()) {
            set(s, field, rep, 4, 1, h.getSuffix().get(0).getValue());
        }
        if (!h.getPrefix().isEmpty()) {
            set(s, field, rep, 5, 1, h.getPrefix().get(0).getValue());
        }
        if (name.getUse().contains("L")) {
            set(s, field, rep, 7, 1, "L");
        }
        return true;
    }
}
