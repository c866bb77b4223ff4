/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_9 as the transaction and DETAIL_MSH_10 as the detail type of the
 * message ID.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-9 PIX Query audit of the Patient Identifier Cross-reference Consumer (the node that asks).
 */
public class PatientIdentifierCrossReferenceConsumerAudit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, PatientIdentifierCrossReferenceConsumerAudit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public PatientIdentifierCrossReferenceConsumerAudit build() {
			return new PatientIdentifierCrossReferenceConsumerAudit(this);
		}
	}

	private PatientIdentifierCrossReferenceConsumerAudit(Builder b) {
		// These are the same constants as in PIXQueryPatientIdentifierCrossReferenceConsumerAudit,
		// so the records written by both ends of a PIX query have the same shape.
		super(b, AuditCodes.ITI_9, AuditCodes.DETAIL_MSH_10);
	}
}
