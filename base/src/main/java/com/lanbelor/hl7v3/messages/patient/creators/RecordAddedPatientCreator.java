/*
 * Adapts AbstractPatientCreator to the PRPAMT201301UV02 classes of Record Added messages. It
 * supplies the person and other-ids classes and wraps the person through the pixmanager object
 * factory.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Person;

/**
 * Fills the patient (PRPAMT201301UV02Patient) of a Record Added (PRPA_IN201301UV02).
 */
public class RecordAddedPatientCreator extends AbstractPatientCreator<PRPAMT201301UV02Patient, PRPAMT201301UV02Person, PRPAMT201301UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public RecordAddedPatientCreator() {
        this(new PRPAMT201301UV02Patient());
        // Calling person() here gives the new patient a PSN/INSTANCE person at once.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public RecordAddedPatientCreator(PRPAMT201301UV02Patient patient) {
        // The given patient is filled in place, and missing class and status codes are set.
        super(patient);
    }

    @Override
    protected PRPAMT201301UV02Person newPerson() {
        return new PRPAMT201301UV02Person();
    }

    @Override
    protected void setPerson(PRPAMT201301UV02Person person) {
        // person() reads this person back through getPatientPerson().getValue(), so it must be
        // stored wrapped.
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201301UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201301UV02OtherIDs newOtherIDs() {
        return new PRPAMT201301UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        // Unlike the other patient creators, the organization is stored directly rather than
        // wrapped in a JAXBElement; a later call replaces it.
        patient.setProviderOrganization(organization);
    }
}
