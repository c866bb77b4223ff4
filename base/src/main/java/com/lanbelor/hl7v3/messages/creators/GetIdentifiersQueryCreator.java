package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.BasicCreator;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02QUQIMT021001UV01ControlActProcess;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02DataSource;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02PatientIdentifier;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.ST;

/**
 * Builds Patient Registry Get Identifiers Queries (PRPA_IN201309UV02, PIX v3 query).
 */
public class GetIdentifiersQueryCreator extends AbstractMessageCreator<PRPAIN201309UV02> {

    /**
     * Kept as a field so the setters reach the query that is already wrapped in the control act.
     */
    private final PRPAMT201307UV02QueryByParameter query = new PRPAMT201307UV02QueryByParameter();

    public GetIdentifiersQueryCreator() {
        super(new PRPAIN201309UV02(), "PRPA_IN201309UV02", "AL");
        PRPAIN201309UV02QUQIMT021001UV01ControlActProcess controlAct = initControlAct(new PRPAIN201309UV02QUQIMT021001UV01ControlActProcess(),
                "PRPA_TE201309UV02");
        query.setQueryId(BasicCreator.generateUniqueUUID());
        query.setStatusCode(CodeCreator.createCode("new", CS.class));
        // Unlike the demographics query, no response modality code is set here.
        query.setResponsePriorityCode(CodeCreator.createCode("I", CS.class));
        query.setParameterList(new PRPAMT201307UV02ParameterList());
        controlAct.setQueryByParameter(ObjectFactories.pixmanagerObjectFactory.createPRPAIN201309UV02QUQIMT021001UV01ControlActProcessQueryByParameter(query));
        message.setControlActProcess(controlAct);
    }

    private static ST st(String value) {
        ST st = new ST();
        st.setValue(value);
        return st;
    }

    /**
     * Sets the identifier of the patient whose other identifiers are asked for.
     */
    public void setPatientIdentifier(II id) {
        // Clears first, so a second call replaces the identifier instead of adding another.
        query.getParameterList().getPatientIdentifier().clear();
        PRPAMT201307UV02PatientIdentifier p = new PRPAMT201307UV02PatientIdentifier();
        p.getValue().add(id);
        p.setSemanticsText(st("Patient.id"));
        query.getParameterList().getPatientIdentifier().add(p);
    }

    /**
     * Asks for the identifiers of this domain (its root); without data source all domains are
     * returned.
     */
    public void addDataSource(II domain) {
        PRPAMT201307UV02DataSource p = new PRPAMT201307UV02DataSource();
        p.getValue().add(domain);
        p.setSemanticsText(st("DataSource.id"));
        // Appends, so each call adds one more domain to the list.
        query.getParameterList().getDataSource().add(p);
    }
}
