/*
 * Carries the outcome of a PIX v3 query as four values fixed at construction: a success flag, the
 * patient identifiers, the PRPA_IN201310UV02 answer and any error. The constructor stores them as
 * passed and does not check that they agree with each other, so callers read through the getters
 * exactly what the producing code chose.
 */
package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a PIX v3 query: the identifiers found, or the error.
 */
public class PixResponse {

    private final boolean success;
    private final List<II> patientIds;
    private final PRPAIN201310UV02 response;
    private final Throwable throwable;

    public PixResponse(boolean success, List<II> patientIds, PRPAIN201310UV02 response, Throwable throwable) {
        this.success = success;
        // A null list becomes a new empty list, so getPatientIds never returns null; a non-null
        // list is kept as given, not copied.
        this.patientIds = patientIds == null ? new ArrayList<II>() : patientIds;
        this.response = response;
        this.throwable = throwable;
    }

    /**
     * @return true if the query was answered without error and the patient was found (query
     *         response code OK)
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the identifiers found (of the requested domains), an empty list if none
     */
    public List<II> getPatientIds() {
        return patientIds;
    }

    /**
     * @return the answer of the PIX manager, null if there is none
     */
    public PRPAIN201310UV02 getResponse() {
        return response;
    }

    /**
     * @return the error of the call, null if it succeeded
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
