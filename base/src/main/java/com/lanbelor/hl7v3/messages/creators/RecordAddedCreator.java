/*
 * Builds a patient add feed message around a single subject. The constructor creates that subject
 * together with its registration event and a starting patient. The overridden hooks of the feed
 * base class reach the patient and the custodian only through registrationEvent(), so they rely on
 * the structure built here. Patient details are filled in by a RecordAddedPatientCreator bound to
 * the current patient.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordAddedPatientCreator;
import com.lanbelor.hl7v3.ws.common.AbstractControlActProcess;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01Custodian;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02MFMIMT700701UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;

/**
 * Builds Patient Registry Record Added messages (PRPA_IN201301UV02, PIX feed add): one subject with its registration event (statusCode active) and patient.
 */
public class RecordAddedCreator extends AbstractFeedCreator<PRPAIN201301UV02, PRPAMT201301UV02Patient> {

    public RecordAddedCreator() {
        super(new PRPAIN201301UV02(), "PRPA_IN201301UV02");
        PRPAIN201301UV02MFMIMT700701UV01ControlActProcess controlAct = initControlAct(new PRPAIN201301UV02MFMIMT700701UV01ControlActProcess(), "PRPA_TE201301UV02");
        PRPAIN201301UV02MFMIMT700701UV01Subject2 subject2 = new PRPAIN201301UV02MFMIMT700701UV01Subject2();
        subject2.setTypeCode("SBJ");
        PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent event = new PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent();
        event.setClassCode("REG");
        event.setMoodCode("EVN");
        event.setStatusCode(CodeCreator.createCode("active", CS.class));
        event.setSubject1(subject2);
        PRPAIN201301UV02MFMIMT700701UV01Subject1 subject = new PRPAIN201301UV02MFMIMT700701UV01Subject1();
        subject.setTypeCode("SUBJ");
        subject.setContextConductionInd(Boolean.FALSE);
        subject.setRegistrationEvent(event);
        controlAct.getSubject().add(subject);
        // The control act must be attached to the message before any hook runs, because
        // registrationEvent() finds subject 0 through the message.
        message.setControlActProcess(controlAct);
        // newPatient() supplies the starting patient, made by a fresh patient creator.
        subject2.setPatient(newPatient());
    }

    /**
     * @return the registration event of the (first) subject
     */
    protected PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent registrationEvent() {
        // Index 0 is always present, because the constructor adds one subject and nothing in this
        // class adds or removes any.
        return message.getControlActProcess().getSubject().get(0).getRegistrationEvent();
    }

    @Override
    protected AbstractControlActProcess controlAct() {
        return message.getControlActProcess();
    }

    @Override
    protected PRPAMT201301UV02Patient currentPatient() {
        return registrationEvent().getSubject1().getPatient();
    }

    @Override
    protected void setCurrentPatient(PRPAMT201301UV02Patient patient) {
        // Swaps the patient object on the existing subject1; the subject count stays at one.
        registrationEvent().getSubject1().setPatient(patient);
    }

    @Override
    protected PatientCreator<PRPAMT201301UV02Patient> patientCreator(PRPAMT201301UV02Patient patient) {
        // Binds a new patient creator to the given patient, so its edits change that object in
        // place.
        return new RecordAddedPatientCreator(patient);
    }

    @Override
    protected PRPAMT201301UV02Patient newPatient() {
        return new RecordAddedPatientCreator().getPatient();
    }

    @Override
    protected void setCustodian(MFMIMT700701UV01Custodian custodian) {
        // The custodian is stored on the registration event, next to the patient, not on the
        // control act.
        registrationEvent().setCustodian(custodian);
    }
}
