/*
 * Adapts AbstractPatientCreator to the PRPAMT201304UV02 classes of Get Identifiers Responses. It
 * supplies the person and other-ids classes and wraps the person and the provider organization
 * through the pixmanager object factory.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Person;

/**
 * Fills the patient (PRPAMT201304UV02Patient) of a Get Identifiers Response (PRPA_IN201310UV02).
 */
public class GetIdentifiersResponsePatientCreator extends AbstractPatientCreator<PRPAMT201304UV02Patient, PRPAMT201304UV02Person, PRPAMT201304UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public GetIdentifiersResponsePatientCreator() {
        this(new PRPAMT201304UV02Patient());
        // Calling person() here gives the new patient a PSN/INSTANCE person before anything is
        // filled in.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public GetIdentifiersResponsePatientCreator(PRPAMT201304UV02Patient patient) {
        // The given patient is filled in place; its person is created only when a person-level
        // value is first set.
        super(patient);
    }

    @Override
    protected PRPAMT201304UV02Person newPerson() {
        return new PRPAMT201304UV02Person();
    }

    @Override
    protected void setPerson(PRPAMT201304UV02Person person) {
        // Stores the person wrapped in the factory's JAXBElement, which person() reads back
        // through getPatientPerson().getValue().
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201304UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201304UV02OtherIDs newOtherIDs() {
        return new PRPAMT201304UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        // Wrapped in the factory's JAXBElement and replaces any earlier provider organization.
        patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201304UV02PatientProviderOrganization(organization));
    }
}
