/*
 * Concrete patient-record audit for a merge. The builder starts with action "D", and the private
 * constructor passes ITI_8 and DETAIL_MSH_10 to PatientRecordAudit. The record differs from
 * PatientIdentifierCrossReferenceManagerAudit only in that starting action.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.PatientRecordAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-8 Patient Identity Feed audit of the Patient Identifier Cross-reference Manager or Document
 * Registry for a merge (A40): the patient merged away, event action "D".
 */
public class PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit extends PatientRecordAudit {

	public static class Builder extends PatientRecordBuilder<Builder, PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit> {

		/**
		 * @param destination the receiving node
		 * @param source the sending node
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			// The record keeps "D" only as long as neither setUpdate nor setEventActionCode is
			// called on this builder.
			super(outcome, destination, source, "D");
		}

		public PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit build() {
			return new PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit(this);
		}
	}

	private PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit(Builder b) {
		super(b, AuditCodes.ITI_8, AuditCodes.DETAIL_MSH_10);
	}
}
