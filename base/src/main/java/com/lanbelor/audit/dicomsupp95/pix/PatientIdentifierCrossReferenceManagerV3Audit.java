/*
 * Concrete patient-record audit. The builder starts with action "C", and the private constructor
 * passes ITI_44 as the transaction and DETAIL_II as the message-ID detail type to
 * PatientRecordAudit. The one builder covers create, update and delete through the inherited
 * setters.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.PatientRecordAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-44 Patient Identity Feed HL7 v3 audit of the Patient Identifier Cross-reference Manager
 * (create; update with {@code setUpdate(true)}; "D" for a merged-away patient with
 * {@code setEventActionCode}).
 */
public class PatientIdentifierCrossReferenceManagerV3Audit extends PatientRecordAudit {

	public static class Builder extends PatientRecordBuilder<Builder, PatientIdentifierCrossReferenceManagerV3Audit> {

		/**
		 * @param destination the receiving node
		 * @param source the sending node
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			// "C" is only the default. setUpdate(true) yields "U", and setEventActionCode("D")
			// marks a merged-away patient.
			super(outcome, destination, source, "C");
		}

		public PatientIdentifierCrossReferenceManagerV3Audit build() {
			return new PatientIdentifierCrossReferenceManagerV3Audit(this);
		}
	}

	private PatientIdentifierCrossReferenceManagerV3Audit(Builder b) {
		super(b, AuditCodes.ITI_44, AuditCodes.DETAIL_II);
	}
}
