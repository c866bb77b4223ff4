/*
 * Builds the answer to an identifier query: found patients are added as subjects, QueryAckUtil
 * makes the query acknowledgement, and the query can be echoed. Unlike the demographics response
 * there are no piecewise echo setters, so the echoed query is set whole. getMessage(true) belongs
 * at the end, because it derives the counts from the subjects present when it runs.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02MFMIMT700711UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;

/**
 * Builds Patient Registry Get Identifiers Responses (PRPA_IN201310UV02, PIX v3 query response).
 */
public class GetIdentifiersResponseCreator extends AbstractResponseCreator<PRPAIN201310UV02> {

    public GetIdentifiersResponseCreator() {
        super(new PRPAIN201310UV02(), "PRPA_IN201310UV02");
        message.setControlActProcess(initControlAct(new PRPAIN201310UV02MFMIMT700711UV01ControlActProcess(), "PRPA_TE201310UV02"));
    }

    /**
     * Adds the patient with the identifiers found.
     */
    public void addPatient(PRPAMT201304UV02Patient patient) {
        PRPAIN201310UV02MFMIMT700711UV01Subject2 subject2 = new PRPAIN201310UV02MFMIMT700711UV01Subject2();
        subject2.setTypeCode("SBJ");
        subject2.setPatient(patient);
        PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent event = new PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent();
        event.setClassCode("REG");
        event.setMoodCode("EVN");
        event.setStatusCode(CodeCreator.createCode("active", CS.class));
        event.setSubject1(subject2);
        PRPAIN201310UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201310UV02MFMIMT700711UV01Subject1();
        subject.setTypeCode("SUBJ");
        subject.setContextConductionInd(Boolean.FALSE);
        subject.setRegistrationEvent(event);
        // Every call adds a new subject chain with statusCode active, so two calls give two
        // subjects and counts of 2 in getMessage(true).
        message.getControlActProcess().getSubject().add(subject);
    }

    /**
     * @param responseCode OK, NF, AE or QE
     * @param queryId the id of the query answered
     */
    public void setQueryAck(CS responseCode, II queryId, int resultTotalQuantity, int resultCurrentQuantity, int resultRemainingQuantity) {
        // Replaces any earlier acknowledgement; QueryAckUtil leaves the counts out when all three
        // are zero.
        message.getControlActProcess().setQueryAck(QueryAckUtil.createQueryAck(responseCode, queryId, resultTotalQuantity, resultCurrentQuantity,
                resultRemainingQuantity));
    }

    /**
     * Echoes the query.
     */
    public void setQueryByParameter(PRPAMT201307UV02QueryByParameter queryByParameter) {
        // Null removes the echoed query; otherwise the given object is wrapped as is, so later
        // edits to it appear in the message.
        message.getControlActProcess().setQueryByParameter(queryByParameter == null ? null
                : ObjectFactories.pixmanagerObjectFactory.createPRPAIN201310UV02MFMIMT700711UV01ControlActProcessQueryByParameter(queryByParameter));
    }

    /**
     * @param updateQueryAck set the quantities of the query acknowledgement to the number of patients
     *            added (all delivered)
     */
    public PRPAIN201310UV02 getMessage(boolean updateQueryAck) {
        if (updateQueryAck) {
            // Skipped if no acknowledgement was set. One subject gives total 1, current 1,
            // remaining 0, while no subjects remove all three counts.
            QueryAckUtil.setQuantities(message.getControlActProcess().getQueryAck(), message.getControlActProcess().getSubject().size());
        }
        return message;
    }
}
