/*
 * Audit message of a retrieve document set request answered by the repository, with event "Export"
 * and action "R". Unlike the import messages, it carries a single document and no submission set,
 * and the requesting source is always the requestor.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit message of a retrieve document set request received by the repository (DICOM "Export"
 * 110106, event action "R"); the source is the requesting system.
 */
public class RetrieveDocumentSet_Receive extends AuditMessage2 {

	public RetrieveDocumentSet_Receive(String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject patient, ParticipantObject document,
			CodedValueType transaction, ParticipantObject transactionReport) {
		super(new CodedEntry("110106", "DCM", "Export"), "R", eventOutcomeIndicator);
		setEventTypeCode(transaction);
		addActiveParticipant(source, true, ROLE_SOURCE);
		addActiveParticipant(destination, false, ROLE_DESTINATION);
		addActiveParticipant(humanRequestor, true, null);
		setAuditSource(auditSourceID, auditEnterpriseSiteID, auditSourceType);
		addParticipantObject(patient, "1", "1", ID_PATIENT_NUMBER);
		// The document gets the same type "2", role "3" and report number ID type as the
		// transaction report added next, so the two differ only by their order and content.
		addParticipantObject(document, "2", "3", ID_REPORT_NUMBER);
		addParticipantObject(transactionReport, "2", "3", ID_REPORT_NUMBER);
	}
}
