/*
 * Queries a PDQ v3 supplier for patients that match the identifiers, gender and match algorithm
 * set on this client. The setters collect the criteria. findCandidatesQueryParse turns them, with
 * the sender and receiver kept by V3Client, into a find candidates message, and
 * findCandidatesQuerySend sends that message through V3Client.send. findCandidatesQuery chains the
 * two and turns the outcome, or any error, into a PdqResponse. The criteria stay set between
 * calls, so the same client repeats the same query until they are changed.
 */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesQueryCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Client of a PDQ v3 supplier (ITI-47, Find Candidates Query): the query is made from the ids,
 * gender and match algorithm set on this client.
 */
public class PdqV3Consumer extends V3Client {

    private static final Logger logger = Logger.getLogger(PdqV3Consumer.class);

    /**
     * Identifiers only accumulate through addId. getIds returns this very list, so a caller clears
     * or edits the criteria through it.
     */
    private final List<II> ids = new ArrayList<II>();
    private String administrativeGender;
    private String matchAlgorithm;

    /**
     * Adds a patient identifier to query by (a livingSubjectId parameter).
     */
    public void addId(II id) {
        // A null identifier is dropped here, so the loop in findCandidatesQueryParse never passes
        // null to the creator.
        if (id != null) {
            ids.add(id);
        }
    }

    public List<II> getIds() {
        return ids;
    }

    /**
     * @param administrativeGender F, M, UN; null or "*" for any
     */
    public void setAdministrativeGender(String administrativeGender) {
        this.administrativeGender = administrativeGender;
    }

    /**
     * @param matchAlgorithm the name of the match algorithm asked for, null for none
     */
    public void setMatchAlgorithm(String matchAlgorithm) {
        this.matchAlgorithm = matchAlgorithm;
    }

    /**
     * Builds the query of the values set on this client (sender and receiver of this client).
     */
    public PRPAIN201305UV02 findCandidatesQueryParse() {
        FindCandidatesQueryCreator creator = new FindCandidatesQueryCreator();
        // The header is set before any parameter, so every query built carries the sender and
        // receiver configured at the moment of the call.
        setMessageHeader(creator);
        for (II id : ids) {
            creator.addLivingSubjectId(id);
        }
        // Both null and "*" mean any gender, so no gender parameter is added to the query. For
        // example, "F" is passed on and "*" is not.
        if (administrativeGender != null && !"*".equals(administrativeGender)) {
            creator.setAdministrativeGender(administrativeGender);
        }
        // The match algorithm is passed as set, null included, with no check like the one for
        // gender.
        creator.setMatchAlgorithm(matchAlgorithm);
        return creator.getMessage();
    }

    public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 query) throws Exception {
        // The action string becomes the SOAP action of the request. An answer that does not
        // unmarshal to the find candidates response makes send throw IOException.
        return send(query, "urn:hl7-org:v3:PRPA_IN201305UV02", PRPAIN201306UV02.class);
    }

    /**
     * Sends the query of the values set on this client; errors are returned in the response, not
     * thrown.
     */
    public PdqResponse findCandidatesQuery() {
        // rsp is declared outside the try, so an answer that has already arrived when a later step
        // fails is still returned in the error response.
        PRPAIN201306UV02 rsp = null;
        try {
            rsp = findCandidatesQuerySend(findCandidatesQueryParse());
            // The extracted patients are copied into a new list, so the PdqResponse does not share
            // the extractor's list.
            List<Patient> patients = new ArrayList<Patient>(FindCandidatesResponseExtractor.extractPatients(rsp));
            MFMIMT700711UV01QueryAck ack = FindCandidatesResponseExtractor.extractQueryAck(rsp);
            String code = (ack == null || ack.getQueryResponseCode() == null) ? null : ack.getQueryResponseCode().getCode();
            // Success needs a successful acknowledgement and a query response code other than AE
            // or QE. NF or a missing code still counts as success: an accepted acknowledgement
            // with code NF gives ok true.
            boolean ok = AcknowledgementExtractor.isSuccess(rsp) && !"AE".equals(code) && !"QE".equals(code);
            return new PdqResponse(ok, patients, code, rsp, null);
        } catch (Throwable t) {
            logger.warn("PDQ query to " + getEndpoint() + " failed: " + t, t);
            return new PdqResponse(false, null, null, rsp, t);
        }
    }
}
