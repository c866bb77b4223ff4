/*
 * Concrete patient-record audit for a merge. The builder starts with action "D", and the private
 * constructor passes ITI_8 and DETAIL_MSH_10 to PatientRecordAudit. The surviving patient needs a
 * separate PatientIdentitySourceAudit set to update.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.PatientRecordAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-8 Patient Identity Feed audit of the Patient Identity Source for a merge (A40): the patient
 * merged away, event action "D" (the surviving patient is audited as an update).
 */
public class PatientIdentitySourcePatientIdentityMerge extends PatientRecordAudit {

	public static class Builder extends PatientRecordBuilder<Builder, PatientIdentitySourcePatientIdentityMerge> {

		/**
		 * @param destination the receiving node
		 * @param source the sending node
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			// The record keeps "D" only as long as neither setUpdate nor setEventActionCode is
			// called on this builder.
			super(outcome, destination, source, "D");
		}

		public PatientIdentitySourcePatientIdentityMerge build() {
			return new PatientIdentitySourcePatientIdentityMerge(this);
		}
	}

	private PatientIdentitySourcePatientIdentityMerge(Builder b) {
		super(b, AuditCodes.ITI_8, AuditCodes.DETAIL_MSH_10);
	}
}
