/*
 * Shared builder behind the audit messages of received document sets; the subclasses differ only
 * in the event action code. The constructor adds the event type, the participants, the audit
 * source and the participant objects in the order they appear in the XML.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

import generated.atna.dicom95.CodedValueType;

/**
 * Common part of the audit messages of received document sets (DICOM "Import" 110107): source,
 * destination, user, patient, submission set, documents and the IHE transaction.
 */
abstract class DocumentSetImport extends AuditMessage2 {

	DocumentSetImport(String eventActionCode, String eventOutcomeIndicator, String auditSourceID,
			String auditEnterpriseSiteID, CodedValueType auditSourceType, ActiveParticipant source,
			ActiveParticipant destination, ActiveParticipant humanRequestor, ParticipantObject patient,
			ParticipantObject submissionSet, ParticipantObject[] documents, CodedValueType transaction,
			ParticipantObject transactionReport, boolean destinationIsRequestor) {
		super(new CodedEntry("110107", "DCM", "Import"), eventActionCode, eventOutcomeIndicator);
		setEventTypeCode(transaction);
		// destinationIsRequestor flips the requestor flag between the two systems, so exactly one
		// of source and destination is marked as requestor, while the human requestor always is.
		addActiveParticipant(source, !destinationIsRequestor, ROLE_SOURCE);
		addActiveParticipant(destination, destinationIsRequestor, ROLE_DESTINATION);
		addActiveParticipant(humanRequestor, true, null);
		setAuditSource(auditSourceID, auditEnterpriseSiteID, auditSourceType);
		// Patient is a person ("1") with role patient ("1"); the submission set is a system object
		// ("2") with role "20"; documents and report follow with role "3".
		addParticipantObject(patient, "1", "1", ID_PATIENT_NUMBER);
		addParticipantObject(submissionSet, "2", "20", ID_SUBMISSION_SET);
		addDocuments(documents);
		addParticipantObject(transactionReport, "2", "3", ID_REPORT_NUMBER);
	}
}
