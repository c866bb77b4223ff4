/*
 * Supplies the PRPAMT201302UV02 hooks of AbstractPatientCreator for a revise message. It makes new
 * person and other-IDs objects and attaches the person and the provider organization through
 * factory wrappers. It also turns plain II identifiers into the 201302-specific identifier
 * classes. Otherwise it mirrors the Record Nullified creator, except that the person type here is
 * PRPAMT201302UV02PatientPatientPerson.
 */
package com.lanbelor.hl7v3.messages.patient.creators;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02OtherIDsId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientPatientPerson;

/**
 * Fills the patient (PRPAMT201302UV02Patient) of a Record Revised (PRPA_IN201302UV02).
 */
public class RecordRevisedPatientCreator extends AbstractPatientCreator<PRPAMT201302UV02Patient, PRPAMT201302UV02PatientPatientPerson, PRPAMT201302UV02OtherIDs> {

    /**
     * Starts with a new patient and its person.
     */
    public RecordRevisedPatientCreator() {
        this(new PRPAMT201302UV02Patient());
        // Called after this(...) has stored the patient in the superclass, so the patient field is
        // set.
        person();
    }

    /**
     * @param patient the patient to fill
     */
    public RecordRevisedPatientCreator(PRPAMT201302UV02Patient patient) {
        super(patient);
    }

    @Override
    protected PRPAMT201302UV02PatientPatientPerson newPerson() {
        return new PRPAMT201302UV02PatientPatientPerson();
    }

    @Override
    protected void setPerson(PRPAMT201302UV02PatientPatientPerson person) {
        // The setter takes the factory-made wrapper, not the bare person.
        patient.setPatientPerson(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201302UV02PatientPatientPerson(person));
    }

    @Override
    protected PRPAMT201302UV02OtherIDs newOtherIDs() {
        return new PRPAMT201302UV02OtherIDs();
    }

    @Override
    protected void setProviderOrganization(COCTMT150003UV03Organization organization) {
        patient.setProviderOrganization(ObjectFactories.pixmanagerObjectFactory.createPRPAMT201302UV02PatientProviderOrganization(organization));
    }

    @Override
    protected II toPatientId(II id) {
        // Returns whatever IdentifierCreator.copyIdentifier builds from id for
        // PRPAMT201302UV02PatientId, because the patient id of this message type is typed to that
        // class rather than to plain II.
        return IdentifierCreator.copyIdentifier(id, PRPAMT201302UV02PatientId.class);
    }

    @Override
    protected II toOtherId(II id) {
        // Same conversion as toPatientId, but into PRPAMT201302UV02OtherIDsId, the id class of the
        // other-IDs entries.
        return IdentifierCreator.copyIdentifier(id, PRPAMT201302UV02OtherIDsId.class);
    }
}
