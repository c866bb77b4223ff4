/*
 * Builds a merge message around one fixed subject: the constructor creates the control act, a
 * single subject, its registration event and a starting patient. Every overridden hook of the feed
 * base class reaches that structure through registrationEvent(), so patient data and the custodian
 * are written into this one subject. addMegeId adds the ids of the patients merged away, all under
 * a single replacementOf branch built on the first call. Callers may add any number of such ids,
 * and each one lands in the same list.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.ws.common.AbstractControlActProcess;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Custodian;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01PriorRegisteredRole;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01PriorRegistration;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Subject3;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02MFMIMT700701UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;

/**
 * Builds Patient Registry Duplicates Resolved messages (PRPA_IN201304UV02, merge): one subject with its registration event (statusCode active) and patient.
 */
public class DuplicatesResolvedCreator extends AbstractFeedCreator<PRPAIN201304UV02, PRPAMT201303UV02Patient> {

    public DuplicatesResolvedCreator() {
        super(new PRPAIN201304UV02(), "PRPA_IN201304UV02");
        PRPAIN201304UV02MFMIMT700701UV01ControlActProcess controlAct = initControlAct(new PRPAIN201304UV02MFMIMT700701UV01ControlActProcess(), "PRPA_TE201304UV02");
        PRPAIN201304UV02MFMIMT700701UV01Subject2 subject2 = new PRPAIN201304UV02MFMIMT700701UV01Subject2();
        subject2.setTypeCode("SBJ");
        PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent event = new PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent();
        event.setClassCode("REG");
        event.setMoodCode("EVN");
        event.setStatusCode(CodeCreator.createCode("active", CS.class));
        event.setSubject1(subject2);
        PRPAIN201304UV02MFMIMT700701UV01Subject1 subject = new PRPAIN201304UV02MFMIMT700701UV01Subject1();
        subject.setTypeCode("SUBJ");
        subject.setContextConductionInd(Boolean.FALSE);
        subject.setRegistrationEvent(event);
        controlAct.getSubject().add(subject);
        // The control act must be on the message before any hook runs, because registrationEvent()
        // reads subject 0 through the message; this keeps currentPatient(), setCurrentPatient()
        // and setCustodian() usable from the first call.
        message.setControlActProcess(controlAct);
        // The patient is set last, from newPatient(), so the subject starts out with a patient
        // made by the patient creator.
        subject2.setPatient(newPatient());
    }

    /**
     * @return the registration event of the (first) subject
     */
    protected PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent registrationEvent() {
        // Index 0 always exists, because the constructor adds exactly one subject and no method in
        // this class adds or removes one.
        return message.getControlActProcess().getSubject().get(0).getRegistrationEvent();
    }

    @Override
    protected AbstractControlActProcess controlAct() {
        return message.getControlActProcess();
    }

    @Override
    protected PRPAMT201303UV02Patient currentPatient() {
        return registrationEvent().getSubject1().getPatient();
    }

    @Override
    protected void setCurrentPatient(PRPAMT201303UV02Patient patient) {
        // Replaces the patient object on the existing subject1 rather than adding another subject.
        registrationEvent().getSubject1().setPatient(patient);
    }

    @Override
    protected PatientCreator<PRPAMT201303UV02Patient> patientCreator(PRPAMT201303UV02Patient patient) {
        // Gives the feed base class a creator bound to the given patient object.
        return new DuplicatesResolvedPatientCreator(patient);
    }

    @Override
    protected PRPAMT201303UV02Patient newPatient() {
        return new DuplicatesResolvedPatientCreator().getPatient();
    }

    @Override
    protected void setCustodian(MFMIMT700701UV01Custodian custodian) {
        // The custodian is stored on the registration event, beside the patient, not on the
        // control act.
        registrationEvent().setCustodian(custodian);
    }

    /**
     * Adds an id of the patient that is merged into the surviving one
     * (replacementOf/priorRegistration/subject1/priorRegisteredRole/id).
     */
    public void addMegeId(II id) {
        // A null id is ignored and builds no replacementOf branch.
        if (id == null) {
            return;
        }
        PRPAIN201304UV02MFMIMT700701UV01RegistrationEvent event = registrationEvent();
        // The replacementOf chain (priorRegistration with statusCode obsolete, its subject and a
        // priorRegisteredRole of class PAT) is built only for the first id. Later ids reuse index
        // 0, so three calls give one priorRegisteredRole holding three ids.
        if (event.getReplacementOf().isEmpty()) {
            MFMIMT700701UV01PriorRegisteredRole role = new MFMIMT700701UV01PriorRegisteredRole();
            role.setClassCode("PAT");
            MFMIMT700701UV01Subject3 subject = new MFMIMT700701UV01Subject3();
            subject.setTypeCode("SBJ");
            subject.setPriorRegisteredRole(role);
            MFMIMT700701UV01PriorRegistration prior = new MFMIMT700701UV01PriorRegistration();
            prior.setClassCode("REG");
            prior.setMoodCode("EVN");
            prior.setStatusCode(CodeCreator.createCode("obsolete", CS.class));
            prior.setSubject1(subject);
            MFMIMT700701UV01ReplacementOf replacementOf = new MFMIMT700701UV01ReplacementOf();
            replacementOf.setTypeCode("RPLC");
            replacementOf.setPriorRegistration(prior);
            event.getReplacementOf().add(replacementOf);
        }
        event.getReplacementOf().get(0).getPriorRegistration().getSubject1().getPriorRegisteredRole().getId().add(id);
    }
}
