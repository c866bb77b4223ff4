/*
 * Concrete patient-record audit. The builder starts with action "C", and the private constructor
 * passes ITI_8 as the transaction and DETAIL_MSH_10 as the message-ID detail type to
 * PatientRecordAudit.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.PatientRecordAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-8 Patient Identity Feed audit of the Patient Identity Source (create, or update with
 * {@code setUpdate(true)}).
 */
public class PatientIdentitySourceAudit extends PatientRecordAudit {

	public static class Builder extends PatientRecordBuilder<Builder, PatientIdentitySourceAudit> {

		/**
		 * @param destination the receiving node
		 * @param source the sending node
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			// Starts as a create; calling setUpdate(true) before build() turns the record into an
			// update.
			super(outcome, destination, source, "C");
		}

		public PatientIdentitySourceAudit build() {
			return new PatientIdentitySourceAudit(this);
		}
	}

	private PatientIdentitySourceAudit(Builder b) {
		super(b, AuditCodes.ITI_8, AuditCodes.DETAIL_MSH_10);
	}
}
