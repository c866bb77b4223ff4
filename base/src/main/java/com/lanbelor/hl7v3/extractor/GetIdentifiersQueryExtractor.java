/*
 * Reads a PIX v3 query (PRPA_IN201309UV02). A null-guarded accessor unwraps the query by
 * parameter. The other methods derive from it the query id, the queried patient identifiers and
 * the requested domains, each flattened over all parameters of its kind.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02DataSource;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02PatientIdentifier;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Patient Registry Get Identifiers Query messages (PRPA_IN201309UV02, PIX v3 query).
 */
public class GetIdentifiersQueryExtractor extends MessageExtractor {

    /**
     * @return the query by parameter, null if there is none
     */
    public static PRPAMT201307UV02QueryByParameter extractQueryByParameter(PRPAIN201309UV02 message) {
        // Each level up to the JAXB wrapper is checked, so a partial message gives null rather
        // than an exception.
        if (message == null || message.getControlActProcess() == null || message.getControlActProcess().getQueryByParameter() == null) {
            return null;
        }
        return message.getControlActProcess().getQueryByParameter().getValue();
    }

    /**
     * @return the query id, null if there is none
     */
    public static II extractQueryIdentifier(PRPAIN201309UV02 message) {
        PRPAMT201307UV02QueryByParameter q = extractQueryByParameter(message);
        return q == null ? null : q.getQueryId();
    }

    /**
     * @return the queried patient identifiers (values of all patientIdentifier parameters), a new
     *         list
     */
    public static List<II> extractPatientIdentifier(PRPAIN201309UV02 message) {
        List<II> ret = new ArrayList<II>();
        PRPAMT201307UV02QueryByParameter q = extractQueryByParameter(message);
        if (q != null && q.getParameterList() != null) {
            for (PRPAMT201307UV02PatientIdentifier p : q.getParameterList().getPatientIdentifier()) {
                // Values of all patientIdentifier parameters are concatenated in order into a new
                // list.
                ret.addAll(p.getValue());
            }
        }
        return ret;
    }

    /**
     * @return the requested domains (values of all dataSource parameters), a new list, empty when
     *         all domains are asked for
     */
    public static List<II> extractDataSource(PRPAIN201309UV02 message) {
        // A message without dataSource parameters, or without a parameter list, gives an empty
        // list, which the documented contract reads as all domains requested.
        List<II> ret = new ArrayList<II>();
        PRPAMT201307UV02QueryByParameter q = extractQueryByParameter(message);
        if (q != null && q.getParameterList() != null) {
            for (PRPAMT201307UV02DataSource p : q.getParameterList().getDataSource()) {
                ret.addAll(p.getValue());
            }
        }
        return ret;
    }
}
