/*
 * Adapts AbstractPatientCreator to the PRPAMT201310UV02 classes of Find Candidates Responses. It
 * supplies the person and other-ids classes and wraps the person and the provider organization
 * through the pixmanager object factory.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;

/**
 * Fills the patient (PRPAMT201310UV02Patient) of a Find Candidates Response (PRPA_IN201306UV02, PDQ v3 / XCPD).
 */
public class FindCandidatesResponsePatientCreator extends AbstractPatientCreator<PRPAMT201310UV02Patient, PRPAMT201310UV02Person, PRPAMT201310UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public FindCandidatesResponsePatientCreator() {
        this(new PRPAMT201310UV02Patient());
        // Calling person() here gives the new patient a PSN/INSTANCE person at once, so
        // getPatient() already returns a patient with a person.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public FindCandidatesResponsePatientCreator(PRPAMT201310UV02Patient patient) {
        // Class and status codes are filled in only if missing, and the person is created only
        // when first needed.
        super(patient);
    }

    @Override
    protected PRPAMT201310UV02Person newPerson() {
        return new PRPAMT201310UV02Person();
    }

    @Override
    protected void setPerson(PRPAMT201310UV02Person person) {
        // person() finds this person again through getPatientPerson().getValue(), so it must be
        // stored in this wrapped form.
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201310UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201310UV02OtherIDs newOtherIDs() {
        return new PRPAMT201310UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        // Wrapped in the factory's JAXBElement; a second call replaces the earlier organization.
        patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201310UV02PatientProviderOrganization(organization));
    }
}
