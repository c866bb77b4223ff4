/*
 * Adapts AbstractPatientCreator to the PRPAMT201303UV02 classes of Duplicates Resolved messages.
 * It supplies the person and other-ids classes and wraps the person and the provider organization
 * through the pixmanager object factory.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Person;

/**
 * Fills the patient (PRPAMT201303UV02Patient) of a Duplicates Resolved (PRPA_IN201304UV02).
 */
public class DuplicatesResolvedPatientCreator extends AbstractPatientCreator<PRPAMT201303UV02Patient, PRPAMT201303UV02Person, PRPAMT201303UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public DuplicatesResolvedPatientCreator() {
        this(new PRPAMT201303UV02Patient());
        // Calling person() here gives the new patient a PSN/INSTANCE person before anything is
        // filled in.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public DuplicatesResolvedPatientCreator(PRPAMT201303UV02Patient patient) {
        // A patient passed in gets a person only when a person-level value is first set.
        super(patient);
    }

    @Override
    protected PRPAMT201303UV02Person newPerson() {
        return new PRPAMT201303UV02Person();
    }

    @Override
    protected void setPerson(PRPAMT201303UV02Person person) {
        // Stores the person wrapped in the factory's JAXBElement, which person() reads back
        // through getPatientPerson().getValue().
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201303UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201303UV02OtherIDs newOtherIDs() {
        return new PRPAMT201303UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        // The organization is also stored as a factory-made JAXBElement and replaces any earlier
        // one.
        patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201303UV02PatientProviderOrganization(organization));
    }
}
