/*
 * Builds the single audit record of one PIX v3 identifiers query, for either side of the exchange.
 * The constructor rejects any actor that is not a PIX query role and keeps the query and the
 * optional response. createAudits is reached through the AuditMessageCreator base. It gathers the
 * queried patient identifier and the grouped identifiers of the response patient, then picks the
 * manager or consumer audit builder by actor. Both branches fill the same fields: the query object
 * from QueryAuditSupport, the patients in CX form, the message id and the audit source id.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.dicomsupp95.pix.PIXV3QueryConsumerAudit;
import com.lanbelor.audit.dicomsupp95.pix.PIXV3QueryManagerAudit;
import com.lanbelor.hl7v3.extractor.GetIdentifiersQueryExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import java.util.ArrayList;
import java.util.List;

/**
 * The audit of a PIX v3 query (ITI-45): the query and the queried identifier and the identifiers found.
 */
public class PIXQueryAuditCreator extends AuditMessageCreator {

    private final PRPAIN201309UV02 query;
    private final PRPAIN201310UV02 response;

    /**
     * @param actor PAT_IDENTITY_X_REF_MGR (answering) or PAT_IDENTITY_CONSUMER (asking)
     * @param response the answer, may be null
     */
    public PIXQueryAuditCreator(String auditSourceID, boolean failure, IHE_ACTOR actor, MessageInfo info, PRPAIN201309UV02 query, PRPAIN201310UV02 response) {
        super(auditSourceID, failure, actor, info, query);
        // The base constructor has already run when this check fails. Rejecting every other actor
        // here is what lets the else branch of createAudits treat any remaining actor as the
        // consumer.
        if (actor != IHE_ACTOR.PAT_IDENTITY_X_REF_MGR && actor != IHE_ACTOR.PAT_IDENTITY_CONSUMER) {
            throw new IllegalArgumentException("no audit of this query for actor " + actor);
        }
        this.query = query;
        this.response = response;
    }

    @Override
    protected List<Audit> createAudits() {
        // The identifier asked about is added first, so it leads the patient list of the audit.
        // The identifiers the response groups for that patient follow it. This list keeps
        // duplicates, so an identifier found in both the query and the response is added twice.
        List<II> ids = new ArrayList<II>(GetIdentifiersQueryExtractor.extractPatientIdentifier(query));
        ids.addAll(PatientExtractor.extractGroupedIDs(GetIdentifiersResponseExtractor.extractPatient(response)));
        List<Audit> ret = new ArrayList<Audit>();
        // Only the class of the builder differs between the two branches: the manager audit for
        // the side that answered, the consumer audit for the side that asked.
        if (actor == IHE_ACTOR.PAT_IDENTITY_X_REF_MGR) {
            // The query participant object is built from the request alone, so it is the same
            // whether or not a response was received. messageId() is read here and again for
            // setMessageIdObject.
            ret.add(new PIXV3QueryManagerAudit.Builder(outcome(), destination(), source()).setQuery(QueryAuditSupport.query(GetIdentifiersQueryExtractor.extractQueryIdentifier(query), GetIdentifiersQueryExtractor.extractQueryByParameter(query), messageId()))
                    .setPatients(toCX(ids)).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        } else {
            ret.add(new PIXV3QueryConsumerAudit.Builder(outcome(), destination(), source()).setQuery(QueryAuditSupport.query(GetIdentifiersQueryExtractor.extractQueryIdentifier(query), GetIdentifiersQueryExtractor.extractQueryByParameter(query), messageId()))
                    .setPatients(toCX(ids)).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        }
        return ret;
    }
}
