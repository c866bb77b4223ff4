/*
 * Builds the answer to a demographics query. Each found patient becomes its own subject, the query
 * acknowledgement comes from QueryAckUtil, and the original query can be echoed either whole or
 * piece by piece. The piecewise setters go through queryByParameter(), which creates an empty
 * echoed query the first time one is needed. getMessage(true) should be called last, since it
 * rewrites the acknowledgement counts from the subjects present at that moment.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02MFMIMT700711UV01Subject2;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/**
 * Builds Patient Registry Find Candidates Responses (PRPA_IN201306UV02): the found patients, the
 * query acknowledgement and the echoed query.
 */
public class FindCandidatesResponseCreator extends AbstractResponseCreator<PRPAIN201306UV02> {

    public FindCandidatesResponseCreator() {
        super(new PRPAIN201306UV02(), "PRPA_IN201306UV02");
        // The control act starts with no subject, so a response that finds no patients has an
        // empty subject list.
        message.setControlActProcess(initControlAct(new PRPAIN201306UV02MFMIMT700711UV01ControlActProcess(), "PRPA_TE201306UV02"));
    }

    /**
     * Adds a found patient (subject / registrationEvent / subject1 / patient).
     */
    public void addPatient(PRPAMT201310UV02Patient patient) {
        PRPAIN201306UV02MFMIMT700711UV01Subject2 subject2 = new PRPAIN201306UV02MFMIMT700711UV01Subject2();
        subject2.setTypeCode("SBJ");
        subject2.setPatient(patient);
        PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent event = new PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent();
        event.setClassCode("REG");
        event.setMoodCode("EVN");
        event.setStatusCode(CodeCreator.createCode("active", CS.class));
        event.setSubject1(subject2);
        PRPAIN201306UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201306UV02MFMIMT700711UV01Subject1();
        subject.setTypeCode("SUBJ");
        subject.setContextConductionInd(Boolean.FALSE);
        subject.setRegistrationEvent(event);
        // Each call adds a separate subject, registration event and subject1, with the patient
        // stored as passed in.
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
    public void setqueryByParameter(PRPAMT201306UV02QueryByParameter queryByParameter) {
        // Null removes the echoed query; otherwise the object is wrapped as passed in, so later
        // changes to it show in the message.
        message.getControlActProcess().setQueryByParameter(queryByParameter == null ? null
                : ObjectFactories.pdqsupplierObjectFactory.createPRPAIN201306UV02MFMIMT700711UV01ControlActProcessQueryByParameter(queryByParameter));
    }

    /**
     * @return the echoed query, created (statusCode new) if missing
     */
    protected PRPAMT201306UV02QueryByParameter queryByParameter() {
        // A missing element and an element with a null value both count as absent. The new query
        // gets only statusCode new and is attached before it is returned, so the caller's change
        // lands in the message.
        if (message.getControlActProcess().getQueryByParameter() == null || message.getControlActProcess().getQueryByParameter().getValue() == null) {
            PRPAMT201306UV02QueryByParameter q = new PRPAMT201306UV02QueryByParameter();
            q.setStatusCode(CodeCreator.createCode("new", CS.class));
            setqueryByParameter(q);
        }
        return message.getControlActProcess().getQueryByParameter().getValue();
    }

    public void setqueryByParameterParameterList(PRPAMT201306UV02ParameterList parameterList) {
        // A later setqueryByParameter call replaces the whole echoed query, including everything
        // these piecewise setters wrote.
        queryByParameter().setParameterList(parameterList);
    }

    public void setqueryByParameterMatchCriterionList(PRPAMT201306UV02MatchCriterionList matchCriterionList) {
        queryByParameter().setMatchCriterionList(matchCriterionList == null ? null
                : ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201306UV02QueryByParameterMatchCriterionList(matchCriterionList));
    }

    public void setqueryByParameterQueryId(II queryId) {
        queryByParameter().setQueryId(queryId);
    }

    /**
     * @param updateQueryAck set the quantities of the query acknowledgement to the number of patients
     *            added (all delivered)
     */
    public PRPAIN201306UV02 getMessage(boolean updateQueryAck) {
        if (updateQueryAck) {
            // Does nothing if no acknowledgement was set. Otherwise the counts become the subject
            // count: three patients give total 3, current 3, remaining 0, and zero patients remove
            // all three counts.
            QueryAckUtil.setQuantities(message.getControlActProcess().getQueryAck(), message.getControlActProcess().getSubject().size());
        }
        return message;
    }
}
