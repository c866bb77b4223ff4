/*
 * Base for patient feed message creators. The constructor sets up the wrapper with accept
 * acknowledgement AL, and subclasses tell where the control act, patient and custodian live. Every
 * patient or person method is forwarded through pc() to a PatientCreator. pc() creates and stores
 * a patient on first use, so callers never create one themselves. getPatient does not create one
 * and returns null until a patient method has run.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.exception.InvalidFieldException;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.interfaces.FeedMessageCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.AbstractControlActProcess;
import com.lanbelor.hl7v3.ws.common.AbstractMessage;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01AssignedEntity;
import com.lanbelor.hl7v3.ws.common.COCTMT090003UV01Organization;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Custodian;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

/**
 * Builds a patient feed message. The patient methods work on the patient currently in the message
 * (registrationEvent/subject1/patient), so a patient set into the message later is filled by later
 * calls.
 *
 * @param <M> the message class
 * @param <P> the patient class of the message
 */
public abstract class AbstractFeedCreator<M extends AbstractMessage, P extends Patient> extends AbstractMessageCreator<M> implements FeedMessageCreator<M, P> {

    protected AbstractFeedCreator(M message, String interactionId) {
        // Feed messages are requests, so the acceptAckCode is always AL.
        super(message, interactionId, "AL");
    }

    /** @return the control act of the message */
    protected abstract AbstractControlActProcess controlAct();

    /** @return the patient in the message, null if none */
    protected abstract P currentPatient();

    /** puts the patient into the message */
    protected abstract void setCurrentPatient(P patient);

    /** @return a creator filling the patient */
    protected abstract PatientCreator<P> patientCreator(P patient);

    /** @return a new patient with its person */
    protected abstract P newPatient();

    /** sets the custodian of the registration event */
    protected abstract void setCustodian(MFMIMT700701UV01Custodian custodian);

    private PatientCreator<P> pc() {
        // Creates the patient lazily: the first patient call stores a new patient and later calls
        // reuse it. patientCreator is asked for a creator on every call.
        P p = currentPatient();
        if (p == null) {
            p = newPatient();
            setCurrentPatient(p);
        }
        return patientCreator(p);
    }

    @Override
    public void addCustodian(II id, String name) {
        MFMIMT700701UV01Custodian custodian = new MFMIMT700701UV01Custodian();
        // The custodian always gets type CST and an ASSIGNED entity. A null id leaves the entity
        // without an id, and a null name leaves it without an organization.
        custodian.getTypeCode().add("CST");
        COCTMT090003UV01AssignedEntity entity = new COCTMT090003UV01AssignedEntity();
        entity.setClassCode("ASSIGNED");
        if (id != null) {
            entity.getId().add(id);
        }
        if (name != null) {
            COCTMT090003UV01Organization org = new COCTMT090003UV01Organization();
            org.setClassCode("ORG");
            org.setDeterminerCode("INSTANCE");
            EN en = new EN();
            en.setValue(name);
            org.getName().add(en);
            // The organization is wrapped through the shared pixmanager factory before it is set
            // on the entity.
            entity.setAssignedOrganization(ObjectFactories.pixmanagerObjectFactory.createCOCTMT090003UV01AssignedEntityAssignedOrganization(org));
        }
        custodian.setAssignedEntity(entity);
        setCustodian(custodian);
    }

    @Override
    public void addControlActProcessReasonCode(CE code) {
        // Null codes are ignored, so the reason code list never gets a null entry.
        if (code != null) {
            controlAct().getReasonCode().add(code);
        }
    }

    @Override
    public P getPatient() {
        // Unlike the other patient methods this does not go through pc(), so it creates nothing
        // and returns null before the first patient call.
        return currentPatient();
    }

    @Override
    public void addPatientId(II id) {
        // Each delegate below goes through pc(), so whichever of them is called first creates the
        // patient.
        pc().addPatientId(id);
    }

    @Override
    public void addPatientId(String extension, String root, String assigningAuthorityName) throws InvalidFieldException {
        pc().addPatientId(extension, root, assigningAuthorityName);
    }

    @Override
    public void setPatientLastUpdateTime(IVLTS time) {
        pc().setPatientLastUpdateTime(time);
    }

    @Override
    public void addPatientConfidentialityCode(CE code) {
        pc().addPatientConfidentialityCode(code);
    }

    @Override
    public void setPatientVIPCode(CE code) {
        pc().setPatientVIPCode(code);
    }

    @Override
    public void addPersonOtherIDs(II id, II scopingOrganizationId, String scopingOrganizationName, String scopingOrganizationTelecom) {
        pc().addPersonOtherIDs(id, scopingOrganizationId, scopingOrganizationName, scopingOrganizationTelecom);
    }

    @Override
    public void setPersonAdministrativeGender(String code) {
        pc().setPersonAdministrativeGender(code);
    }

    @Override
    public void setPersonBirthTime(String hl7Time) {
        pc().setPersonBirthTime(hl7Time);
    }

    @Override
    public void addPersonName(String family, String given, String prefix, String suffix) {
        pc().addPersonName(family, given, prefix, suffix);
    }

    @Override
    public void addPersonName(PN name) {
        pc().addPersonName(name);
    }

    @Override
    public void addPersonFatherName(String family, String given, String prefix, String suffix) {
        pc().addPersonFatherName(family, given, prefix, suffix);
    }

    @Override
    public void addPersonBirthPlaceCity(String city) {
        pc().addPersonBirthPlaceCity(city);
    }

    @Override
    public void setPersonMaritalStatus(String code) {
        pc().setPersonMaritalStatus(code);
    }

    @Override
    public void addPersonAddress(String streetAddressLine, String city, String state, String postalCode, String country) {
        pc().addPersonAddress(streetAddressLine, city, state, postalCode, country);
    }

    @Override
    public void addPersonAddress(AD address) {
        pc().addPersonAddress(address);
    }

    @Override
    public void addProviderOrganization(II id, String name, String telecom) {
        pc().addProviderOrganization(id, name, telecom);
    }
}
