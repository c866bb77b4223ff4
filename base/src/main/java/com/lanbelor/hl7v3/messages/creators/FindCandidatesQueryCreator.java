/*
 * Builds a demographics query message. Its query-by-parameter object is kept in a field and wired
 * into the control act once, in the constructor. The add and set methods then change that same
 * object, so their effects appear in the message whenever it is read, in whatever order they were
 * called. Each parameter carries a fixed semanticsText naming its field, built with the st helper.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02QUQIMT021001UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchAlgorithm;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02MatchCriterionList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.ST;

/**
 * Builds Patient Registry Find Candidates Queries (PRPA_IN201305UV02, PDQ v3): a new query (new
 * query id, statusCode new, immediate response) with its parameters.
 */
public class FindCandidatesQueryCreator extends AbstractMessageCreator<PRPAIN201305UV02> {

    /**
     * Shared with the message: the control act holds a JAXB element wrapping this very instance,
     * so later edits reach the message.
     */
    private final PRPAMT201306UV02QueryByParameter query = new PRPAMT201306UV02QueryByParameter();

    public FindCandidatesQueryCreator() {
        super(new PRPAIN201305UV02(), "PRPA_IN201305UV02", "AL");
        PRPAIN201305UV02QUQIMT021001UV01ControlActProcess controlAct = initControlAct(new PRPAIN201305UV02QUQIMT021001UV01ControlActProcess(),
                "PRPA_TE201305UV02");
        // Each creator gets its own query id from generateUniqueUUID at construction time.
        query.setQueryId(BasicCreator.generateUniqueUUID());
        query.setStatusCode(CodeCreator.createCode("new", CS.class));
        query.setResponseModalityCode(CodeCreator.createCode("R", CS.class));
        query.setResponsePriorityCode(CodeCreator.createCode("I", CS.class));
        // An empty parameter list is set up front, so the add and set methods can append to it
        // without null checks.
        query.setParameterList(new PRPAMT201306UV02ParameterList());
        controlAct.setQueryByParameter(ObjectFactories.pdqsupplierObjectFactory.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(query));
        message.setControlActProcess(controlAct);
    }

    /**
     * Returns the live object, not a copy, so changes made through it show up in the message.
     */
    public PRPAMT201306UV02QueryByParameter getQueryByParameter() {
        return query;
    }

    private static ST st(String value) {
        ST st = new ST();
        st.setValue(value);
        return st;
    }

    /**
     * Adds a livingSubjectId parameter with the id.
     */
    public void addLivingSubjectId(II id) {
        PRPAMT201306UV02LivingSubjectId p = new PRPAMT201306UV02LivingSubjectId();
        p.getValue().add(id);
        p.setSemanticsText(st("LivingSubject.id"));
        // Appends, so two calls give two livingSubjectId parameters, each holding one id.
        query.getParameterList().getLivingSubjectId().add(p);
    }

    /**
     * @param code the administrative gender code (F, M, UN)
     */
    public void setAdministrativeGender(String code) {
        // Clears first so that at most one gender parameter remains; null leaves the gender
        // parameter out altogether.
        query.getParameterList().getLivingSubjectAdministrativeGender().clear();
        if (code != null) {
            PRPAMT201306UV02LivingSubjectAdministrativeGender p = new PRPAMT201306UV02LivingSubjectAdministrativeGender();
            // The code is tagged with the fixed code system OID, and the third argument is passed
            // as null.
            p.getValue().add(CodeCreator.createCode(code, "2.16.840.1.113883.5.1", null, CE.class));
            p.setSemanticsText(st("LivingSubject.administrativeGender"));
            query.getParameterList().getLivingSubjectAdministrativeGender().add(p);
        }
    }

    /**
     * @param algorithm the name of the match algorithm asked for, null for none
     */
    public void setMatchAlgorithm(String algorithm) {
        if (algorithm == null) {
            // Null removes the whole match criterion list, not just the algorithm; any other value
            // replaces the list with one holding only that algorithm.
            query.setMatchCriterionList(null);
            return;
        }
        PRPAMT201306UV02MatchAlgorithm a = new PRPAMT201306UV02MatchAlgorithm();
        a.setValue(st(algorithm));
        a.setSemanticsText(st("MatchAlgorithm"));
        PRPAMT201306UV02MatchCriterionList l = new PRPAMT201306UV02MatchCriterionList();
        l.setMatchAlgorithm(ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201306UV02MatchCriterionListMatchAlgorithm(a));
        query.setMatchCriterionList(ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201306UV02QueryByParameterMatchCriterionList(l));
    }
}
