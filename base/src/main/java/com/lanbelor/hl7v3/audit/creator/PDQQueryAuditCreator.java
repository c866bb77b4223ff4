/*
 * Creates the single ITI-47 audit of a PDQ v3 query for either the supplier or the consumer side.
 * The constructor accepts only those two actors; createAudits collects the grouped ids of every
 * patient in the response, turns them into CX strings and hands them, with the query and the
 * request id, to the builder of the matching audit class.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.dicomsupp95.pdq.PatientDemographicsConsumerV3Audit;
import com.lanbelor.audit.dicomsupp95.pdq.PatientDemographicsSupplierV3Audit;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import java.util.ArrayList;
import java.util.List;

/**
 * The audit of a PDQ v3 query (ITI-47): the query and the identifiers of the patients found.
 */
public class PDQQueryAuditCreator extends AuditMessageCreator {

    private final PRPAIN201305UV02 query;
    private final PRPAIN201306UV02 response;

    /**
     * @param actor PDS (answering) or PDC (asking)
     * @param response the answer, may be null
     */
    public PDQQueryAuditCreator(String auditSourceID, boolean failure, IHE_ACTOR actor, MessageInfo info, PRPAIN201305UV02 query, PRPAIN201306UV02 response) {
        // The query is the request, so messageId(), source() and destination() read their values
        // from it.
        super(auditSourceID, failure, actor, info, query);
        // Checked after super(), as Java requires, but before any state is set; other actors fail
        // at construction and not later at createAudits.
        if (actor != IHE_ACTOR.PDS && actor != IHE_ACTOR.PDC) {
            throw new IllegalArgumentException("no audit of this query for actor " + actor);
        }
        this.query = query;
        this.response = response;
    }

    @Override
    protected List<Audit> createAudits() {
        List<II> ids = new ArrayList<II>();
        for (PRPAMT201310UV02Patient p : FindCandidatesResponseExtractor.extractPatients(response)) {
            // Ids from all patients go into one list; toCX later drops those without an extension.
            ids.addAll(PatientExtractor.extractGroupedIDs(p));
        }
        List<Audit> ret = new ArrayList<Audit>();
        if (actor == IHE_ACTOR.PDS) {
            // The query is described by its query id and query-by-parameter, together with the
            // request id from messageId().
            ret.add(new PatientDemographicsSupplierV3Audit.Builder(outcome(), destination(), source()).setQuery(QueryAuditSupport.query(FindCandidatesExtractor.extractQueryId(query), FindCandidatesExtractor.extractQueryByParameter(query), messageId()))
                    .setPatients(toCX(ids)).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        } else {
            // Identical to the supplier branch apart from the audit class; both pass destination()
            // before source() to the builder.
            ret.add(new PatientDemographicsConsumerV3Audit.Builder(outcome(), destination(), source()).setQuery(QueryAuditSupport.query(FindCandidatesExtractor.extractQueryId(query), FindCandidatesExtractor.extractQueryByParameter(query), messageId()))
                    .setPatients(toCX(ids)).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        }
        // Always exactly one audit in the list.
        return ret;
    }
}
