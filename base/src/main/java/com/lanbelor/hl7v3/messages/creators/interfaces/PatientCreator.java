/*
 * Declares the patient-filling operations shared by the PRPA_MT2013xx patient builders: patient
 * ids and codes, the person's demographics and its ids in other domains, and the provider
 * organization. In AbstractPatientCreator most add methods ignore null or all-null input, and a
 * null given to a set method removes the value.
 */
package com.lanbelor.hl7v3.messages.creators.interfaces;

import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

/**
 * Fills a patient of one of the PRPA_MT2013xx models (its ids, person and provider organization).
 *
 * @param <T> the patient class
 */
public interface PatientCreator<T extends Patient> {

    /**
     * @return the patient being filled
     */
    T getPatient();

    /**
     * Adds an identifier that is already built; AbstractPatientCreator ignores null.
     */
    void addPatientId(II id);

    /**
     * @throws InvalidFieldException if the root (the domain) is missing
     */
    void addPatientId(String extension, String root, String assigningAuthorityName) throws InvalidFieldException;

    /**
     * AbstractPatientCreator stores this as the patient's effectiveTime; null removes it.
     */
    void setPatientLastUpdateTime(IVLTS time);

    void addPatientConfidentialityCode(CE code);

    void setPatientVIPCode(CE code);

    /**
     * Adds an identifier of the person in another domain (asOtherIDs) with the organization that
     * assigned it.
     */
    void addPersonOtherIDs(II id, II scopingOrganizationId, String scopingOrganizationName, String scopingOrganizationTelecom);

    /**
     * @param code e.g. "F", "M" (HL7 AdministrativeGender), null to remove
     */
    void setPersonAdministrativeGender(String code);

    /**
     * @param hl7Time e.g. "19630804", null to remove
     */
    void setPersonBirthTime(String hl7Time);

    /**
     * Builds a name from the parts; when all four are null, no name is added.
     */
    void addPersonName(String family, String given, String prefix, String suffix);

    void addPersonName(PN name);

    /**
     * Adds the father (personal relationship FTH) with the name.
     */
    void addPersonFatherName(String family, String given, String prefix, String suffix);

    /**
     * Only the city of the birth place is set, and a later call replaces the earlier birth place.
     */
    void addPersonBirthPlaceCity(String city);

    /**
     * @param code HL7 MaritalStatus code, null to remove
     */
    void setPersonMaritalStatus(String code);

    void addPersonAddress(String streetAddressLine, String city, String state, String postalCode, String country);

    void addPersonAddress(AD address);

    /**
     * AbstractPatientCreator sets the single provider organization, so a second call replaces the
     * first.
     */
    void addProviderOrganization(II id, String name, String telecom);
}
