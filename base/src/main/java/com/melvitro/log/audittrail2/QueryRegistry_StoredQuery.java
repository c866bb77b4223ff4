/*
 * Audit message of a stored query received by the registry, with event action "E". The source is
 * the requestor and the destination is not. The patient comes first, then the query object and
 * each returned document, and a report object comes last.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit message of a registry stored query received by the registry (DICOM "Query" 110112,
 * event type the IHE transaction, e.g. ITI-18).
 */
public class QueryRegistry_StoredQuery extends AuditMessage2 {

	/**
	 * @param source the requesting system
	 * @param destination the registry
	 * @param humanRequestor the user, may be null
	 * @param patient the patient queried for, may be null
	 * @param query the query (ID = stored query ID, query = base64 request)
	 * @param documents documents returned, may be null
	 * @param transaction the IHE transaction (event type and ID type of the query)
	 * @param transactionReport additional report object (e.g. transaction ID and duration), may be null
	 */
	public QueryRegistry_StoredQuery(String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject patient, ParticipantObject query,
			ParticipantObject[] documents, CodedValueType transaction, ParticipantObject transactionReport) {
		super(new CodedEntry("110112", "DCM", "Query"), "E", eventOutcomeIndicator);
		setEventTypeCode(transaction);
		addActiveParticipant(source, true, ROLE_SOURCE);
		addActiveParticipant(destination, false, ROLE_DESTINATION);
		addActiveParticipant(humanRequestor, true, null);
		setAuditSource(auditSourceID, auditEnterpriseSiteID, auditSourceType);
		addParticipantObject(patient, "1", "1", ID_PATIENT_NUMBER);
		// The query object's ID type code is the transaction code itself rather than one of the
		// RFC 3881 constants, with type "2" and role "24", so the transaction appears both as
		// event type and as ID type.
		addParticipantObject(query, "2", "24", transaction);
		// Each returned document is added as a system object with role "3" and the report number
		// ID type; a null array adds none.
		addDocuments(documents);
		addParticipantObject(transactionReport, "2", "3", ID_REPORT_NUMBER);
	}
}
