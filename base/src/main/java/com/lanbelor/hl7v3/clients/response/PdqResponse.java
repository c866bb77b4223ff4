/*
 * Carries the outcome of one PDQ v3 query from PdqV3Consumer to its caller: the success flag, the
 * patients found, the query response code, the raw answer, and the error if one was caught. The
 * constructor only stores its arguments, except that a null patient list is replaced with an empty
 * one, so getPatients never returns null.
 */
package com.lanbelor.hl7v3.clients.response;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a PDQ v3 query: the patients found, or the error.
 */
public class PdqResponse {

    private final boolean success;
    private final List<Patient> patients;
    private final String queryResponseCode;
    private final PRPAIN201306UV02 response;
    private final Throwable throwable;

    public PdqResponse(boolean success, List<Patient> patients, String queryResponseCode, PRPAIN201306UV02 response, Throwable throwable) {
        this.success = success;
        // A non-null list is kept as given, not copied, so changes made through the caller's
        // reference show in getPatients.
        this.patients = patients == null ? new ArrayList<Patient>() : patients;
        this.queryResponseCode = queryResponseCode;
        this.response = response;
        this.throwable = throwable;
    }

    /**
     * @return true if the query was answered without error (also when nothing was found)
     */
    public boolean isSuccess() {
        // The flag is computed by the caller and stored unchanged here. For the PDQ client it is
        // true even for code NF.
        return success;
    }

    /**
     * @return the patients found, an empty list if none
     */
    public List<Patient> getPatients() {
        return patients;
    }

    /**
     * @return the query response code (OK, NF, AE, QE), null if there is no answer
     */
    public String getQueryResponseCode() {
        return queryResponseCode;
    }

    /**
     * @return the answer of the PDQ supplier, null if there is none
     */
    public PRPAIN201306UV02 getResponse() {
        return response;
    }

    /**
     * @return the error of the call, null if it succeeded
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
