/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_9 as the transaction and DETAIL_MSH_10 as the detail type of the
 * message ID, which is the layout the consumer's own ITI-9 audit uses.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-9 PIX Query audit of a Patient Identifier Cross-reference Consumer's query as the
 * Patient Identifier Cross-reference Manager records it.
 */
public class PIXQueryPatientIdentifierCrossReferenceConsumerAudit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, PIXQueryPatientIdentifierCrossReferenceConsumerAudit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public PIXQueryPatientIdentifierCrossReferenceConsumerAudit build() {
			return new PIXQueryPatientIdentifierCrossReferenceConsumerAudit(this);
		}
	}

	private PIXQueryPatientIdentifierCrossReferenceConsumerAudit(Builder b) {
		// Because the constants match PatientIdentifierCrossReferenceConsumerAudit, the two
		// records differ only in the participants and query given to their builders.
		super(b, AuditCodes.ITI_9, AuditCodes.DETAIL_MSH_10);
	}
}
