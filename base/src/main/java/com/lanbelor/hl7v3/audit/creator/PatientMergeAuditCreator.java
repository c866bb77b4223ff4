/*
 * Builds the two audits of a duplicates resolved message, for the PIX manager or the identity
 * source. createAudits reads two sets of identifiers from the merge message: the replaced
 * identifiers, and the surviving patient's grouped identifiers. The private audit helper turns
 * each set, with its event action code, into one audit of the builder class for the actor. The
 * returned list always holds the D audit of the replaced identifiers first and the U audit of the
 * survivor second.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerV3Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceV3Audit;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import java.util.ArrayList;
import java.util.List;

/**
 * The audits of a merge (ITI-44 Duplicates Resolved): one for the replaced patient (event action D)
 * and one for the surviving patient (U).
 */
public class PatientMergeAuditCreator extends AuditMessageCreator {

    private final PRPAIN201304UV02 merge;

    /**
     * @param actor PAT_IDENTITY_X_REF_MGR or PAT_IDENTITY_SRC
     */
    public PatientMergeAuditCreator(String auditSourceID, boolean failure, IHE_ACTOR actor, MessageInfo info, PRPAIN201304UV02 request) {
        super(auditSourceID, failure, actor, info, request);
        // Rejecting all other actors here means the helper's fall-through return always builds an
        // identity source audit.
        if (actor != IHE_ACTOR.PAT_IDENTITY_X_REF_MGR && actor != IHE_ACTOR.PAT_IDENTITY_SRC) {
            throw new IllegalArgumentException("no merge audit for actor " + actor);
        }
        this.merge = request;
    }

    @Override
    protected List<Audit> createAudits() {
        List<Audit> ret = new ArrayList<Audit>();
        // The replaced identifiers are read by DuplicatesResolvedExtractor directly. They are not
        // taken as the grouped identifiers of a patient, as the survivor's are in the next line.
        ret.add(audit("D", toCX(DuplicatesResolvedExtractor.extractReplacementIDs(merge))));
        ret.add(audit("U", toCX(PatientExtractor.extractGroupedIDs(DuplicatesResolvedExtractor.extractPatient(merge)))));
        return ret;
    }

    /**
     * Both audits of one merge share the outcome, destination, source and message id of the
     * request. They differ only in event action code and patients.
     */
    private Audit audit(String eventActionCode, List<String> ids) {
        if (actor == IHE_ACTOR.PAT_IDENTITY_X_REF_MGR) {
            return new PatientIdentifierCrossReferenceManagerV3Audit.Builder(outcome(), destination(), source()).setEventActionCode(eventActionCode)
                    .setPatients(ids).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build();
        }
        return new PatientIdentitySourceV3Audit.Builder(outcome(), destination(), source()).setEventActionCode(eventActionCode).setPatients(ids)
                .setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build();
    }
}
