/*
 * Supplies the PRPAMT201305UV02 hooks that AbstractPatientCreator declares: making a new person
 * and other-IDs object, and attaching a person or provider organization to the held patient. Both
 * attachments go through the pixmanager object factory, so the patient stores factory-made
 * wrappers rather than the bare objects.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Person;

/**
 * Fills the patient (PRPAMT201305UV02Patient) of a Record Nullified (PRPA_IN201303UV02).
 */
public class RecordNullifiedPatientCreator extends AbstractPatientCreator<PRPAMT201305UV02Patient, PRPAMT201305UV02Person, PRPAMT201305UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public RecordNullifiedPatientCreator() {
        this(new PRPAMT201305UV02Patient());
        // person() runs only after this(...) has handed the new patient to the superclass, so the
        // patient field is already set when it runs.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public RecordNullifiedPatientCreator(PRPAMT201305UV02Patient patient) {
        super(patient);
    }

    @Override
    protected PRPAMT201305UV02Person newPerson() {
        return new PRPAMT201305UV02Person();
    }

    @Override
    protected void setPerson(PRPAMT201305UV02Person person) {
        // The setter takes the factory-wrapped element, not the bare person.
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201305UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201305UV02OtherIDs newOtherIDs() {
        return new PRPAMT201305UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201305UV02PatientProviderOrganization(organization));
    }
}
