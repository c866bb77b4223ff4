/*
 * Builds the audit of a patient feed that adds, revises or nullifies a patient, for the PIX
 * manager receiving it or the identity source sending it. The constructor checks the actor and
 * reduces the three flags to one event action code. createAudits converts the patient's grouped
 * identifiers to CX strings and passes them to the builder that matches the actor. The event
 * action code, the message id and the audit source id go to the same builder. Each call yields a
 * list with exactly one audit.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerV3Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceV3Audit;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * The audit of a patient feed (ITI-44: add, revise, nullify), for the PIX manager receiving it or the
 * patient identity source sending it. The patient's identifiers are the participant objects.
 */
public class PatientCRUDAuditCreator extends AuditMessageCreator {

    private final Patient patient;
    private final String eventActionCode;

    /**
     * @param actor PAT_IDENTITY_X_REF_MGR or PAT_IDENTITY_SRC
     * @param insert a new patient (event action C)
     * @param update a revised patient (U)
     * @param delete a nullified patient (D)
     */
    public PatientCRUDAuditCreator(String auditSourceID, boolean failure, IHE_ACTOR actor, MessageInfo info, Message request, Patient patient,
            boolean insert, boolean update, boolean delete) {
        super(auditSourceID, failure, actor, info, request);
        // Only the manager and the source are accepted, so createAudits needs no third branch.
        if (actor != IHE_ACTOR.PAT_IDENTITY_X_REF_MGR && actor != IHE_ACTOR.PAT_IDENTITY_SRC) {
            throw new IllegalArgumentException("no patient feed audit for actor " + actor);
        }
        this.patient = patient;
        // Delete wins over update, and update wins over insert. For example, update=true with
        // delete=true gives "D". When all three flags are false the code is still "C", so the
        // insert flag never changes the result.
        this.eventActionCode = delete ? "D" : (update ? "U" : "C");
    }

    @Override
    protected List<Audit> createAudits() {
        List<Audit> ret = new ArrayList<Audit>();
        // The identifiers are converted once and shared by both branches, so the two audit kinds
        // list the same patients in the same order.
        List<String> ids = toCX(PatientExtractor.extractGroupedIDs(patient));
        // A non-manager actor that reaches this point is the identity source, because the
        // constructor refused every other actor.
        if (actor == IHE_ACTOR.PAT_IDENTITY_X_REF_MGR) {
            ret.add(new PatientIdentifierCrossReferenceManagerV3Audit.Builder(outcome(), destination(), source()).setEventActionCode(eventActionCode)
                    .setPatients(ids).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        } else {
            ret.add(new PatientIdentitySourceV3Audit.Builder(outcome(), destination(), source()).setEventActionCode(eventActionCode)
                    .setPatients(ids).setMessageIdObject(messageId()).setAuditSourceID(auditSourceID).build());
        }
        return ret;
    }
}
