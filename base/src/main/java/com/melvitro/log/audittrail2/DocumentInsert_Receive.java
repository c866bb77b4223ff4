/*
 * Audit message for a provide and register document set received by the repository. It only fixes
 * the event action to "C" and leaves every participant and object to DocumentSetImport.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit message of a provide and register document set received by the repository (DICOM "Import" 110107, event action "C").
 */
public class DocumentInsert_Receive extends DocumentSetImport {

	/**
	 * @param transaction the IHE transaction (event type)
	 * @param transactionReport additional report object (e.g. transaction ID and duration), may be null
	 * @param destinationIsRequestor true if the destination is the requestor, false if the source is
	 */
	public DocumentInsert_Receive(String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject patient, ParticipantObject submissionSet,
			ParticipantObject[] documents, CodedValueType transaction, ParticipantObject transactionReport,
			boolean destinationIsRequestor) {
		// All arguments pass through in the same order, and AuditMessage2 drops null participants
		// and objects, so a message without a user or a report is still built.
		super("C", eventOutcomeIndicator, auditSourceID, auditEnterpriseSiteID, auditSourceType, source, destination,
				humanRequestor, patient, submissionSet, documents, transaction, transactionReport, destinationIsRequestor);
	}
}
