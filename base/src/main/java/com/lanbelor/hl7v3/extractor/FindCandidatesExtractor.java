/*
 * Reads a PDQ v3 query (PRPA_IN201305UV02). All lookups go through the null-guarded
 * query-by-parameter accessor. From it come the query id and the combined values of every
 * livingSubjectId parameter.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Patient Registry Find Candidates Query messages (PRPA_IN201305UV02, PDQ v3).
 */
public class FindCandidatesExtractor extends MessageExtractor {

    /**
     * @return the query by parameter, null if there is none
     */
    public static PRPAMT201306UV02QueryByParameter extractQueryByParameter(PRPAIN201305UV02 message) {
        // Every level from message to the JAXB wrapper is checked, so a partial message gives null
        // instead of an exception.
        if (message == null || message.getControlActProcess() == null || message.getControlActProcess().getQueryByParameter() == null) {
            return null;
        }
        // The query by parameter is held in a JAXBElement, so its content is unwrapped here.
        return message.getControlActProcess().getQueryByParameter().getValue();
    }

    /**
     * @return the query id, null if there is none
     */
    public static II extractQueryId(PRPAIN201305UV02 message) {
        PRPAMT201306UV02QueryByParameter q = extractQueryByParameter(message);
        return q == null ? null : q.getQueryId();
    }

    /**
     * @return the values of all livingSubjectId parameters, a new list
     */
    public static List<II> extractLivingSubjectId(PRPAIN201305UV02 message) {
        List<II> ret = new ArrayList<II>();
        PRPAMT201306UV02QueryByParameter q = extractQueryByParameter(message);
        if (q != null && q.getParameterList() != null) {
            for (PRPAMT201306UV02LivingSubjectId p : q.getParameterList().getLivingSubjectId()) {
                // Each parameter can hold several values; all of them are flattened into one list
                // in parameter order.
                ret.addAll(p.getValue());
            }
        }
        return ret;
    }
}
