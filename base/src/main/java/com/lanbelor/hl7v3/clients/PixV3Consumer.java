/*
 * Sends PIX v3 patient feeds and identifier queries to a PIX manager through V3Client. Each feed
 * method passes a message that is already built to send, with its own action, and expects an
 * acknowledgement back. The query side builds the message with this client's sender and receiver,
 * sends it, and turns the answer or any error into a PixResponse. The identifiers returned are
 * filtered a second time on this side by the domains asked for.
 */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersQueryCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Client of a PIX v3 manager: patient feeds (ITI-44: record added, revised, nullified, duplicates
 * resolved) and the PIX query (ITI-45).
 */
public class PixV3Consumer extends V3Client {

    private static final Logger logger = Logger.getLogger(PixV3Consumer.class);

    /**
     * The feed methods return the acknowledgement as received and let every exception propagate.
     * Judging the acknowledgement is left to the caller, unlike getIdentifiersQuery.
     */
    public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 message) throws Exception {
        return send(message, "urn:hl7-org:v3:PRPA_IN201301UV02", MCCIIN000002UV01.class);
    }

    public MCCIIN000002UV01 recordRevisedSend(PRPAIN201302UV02 message) throws Exception {
        return send(message, "urn:hl7-org:v3:PRPA_IN201302UV02", MCCIIN000002UV01.class);
    }

    public MCCIIN000002UV01 recordNullifiedSend(PRPAIN201303UV02 message) throws Exception {
        return send(message, "urn:hl7-org:v3:PRPA_IN201303UV02", MCCIIN000002UV01.class);
    }

    public MCCIIN000002UV01 duplicatesResolvedSend(PRPAIN201304UV02 message) throws Exception {
        return send(message, "urn:hl7-org:v3:PRPA_IN201304UV02", MCCIIN000002UV01.class);
    }

    /**
     * Builds a PIX query (sender and receiver of this client).
     *
     * @param patientId the known identifier of the patient
     * @param dataSources the domains asked for, null or empty for all
     */
    public PRPAIN201309UV02 getIdentifiersQueryParse(II patientId, List<II> dataSources) {
        GetIdentifiersQueryCreator creator = new GetIdentifiersQueryCreator();
        // The header is set first, then the patient identifier and any data sources.
        setMessageHeader(creator);
        creator.setPatientIdentifier(patientId);
        // A null list and an empty list both add no data source, which asks for all domains.
        if (dataSources != null) {
            for (II ds : dataSources) {
                creator.addDataSource(ds);
            }
        }
        return creator.getMessage();
    }

    public PRPAIN201310UV02 getIdentifiersQuerySend(PRPAIN201309UV02 query) throws Exception {
        return send(query, "urn:hl7-org:v3:PRPA_IN201309UV02", PRPAIN201310UV02.class);
    }

    /**
     * Queries the identifiers of a patient; errors are returned in the response, not thrown.
     *
     * @param patientId the known identifier of the patient
     * @param dataSources the domains asked for, null or empty for all
     * @return the identifiers of the patient (its ids and other ids) in the domains asked for
     */
    public PixResponse getIdentifiersQuery(II patientId, List<II> dataSources) {
        PRPAIN201310UV02 rsp = null;
        try {
            // rsp is assigned inside the try but declared outside it, so a failure after the
            // answer arrived still hands the answer back in the PixResponse.
            rsp = getIdentifiersQuerySend(getIdentifiersQueryParse(patientId, dataSources));
            List<II> ids = new ArrayList<II>();
            for (II id : PatientExtractor.extractGroupedIDs(GetIdentifiersResponseExtractor.extractPatient(rsp))) {
                // An identifier is kept when no domains were asked for, or when its root matches
                // the root of a requested domain. For example, asking for root 1.2.3 keeps
                // 1.2.3^77 and drops 9.9^5, even if the manager returned both.
                if (dataSources == null || dataSources.isEmpty() || inDomains(id, dataSources)) {
                    ids.add(id);
                }
            }
            // A missing control act process leaves the ack null, which makes found false below.
            MFMIMT700711UV01QueryAck ack = rsp.getControlActProcess() == null ? null : rsp.getControlActProcess().getQueryAck();
            // Unlike the PDQ client, only code OK counts: NF or a missing code gives success
            // false, even when the acknowledgement itself succeeded.
            boolean found = ack != null && ack.getQueryResponseCode() != null && "OK".equals(ack.getQueryResponseCode().getCode());
            return new PixResponse(AcknowledgementExtractor.isSuccess(rsp) && found, ids, rsp, null);
        } catch (Throwable t) {
            // Any Throwable becomes a failed PixResponse with no identifiers and with the cause
            // attached.
            logger.warn("PIX query to " + getEndpoint() + " failed: " + t, t);
            return new PixResponse(false, null, rsp, t);
        }
    }

    /**
     * Matches on root only, so the extension of a domain entry plays no part. Null entries and
     * entries without a root never match. An identifier with a null root never matches either,
     * because equals(null) is false.
     */
    private static boolean inDomains(II id, List<II> domains) {
        for (II d : domains) {
            if (d != null && d.getRoot() != null && d.getRoot().equals(id.getRoot())) {
                return true;
            }
        }
        return false;
    }
}
