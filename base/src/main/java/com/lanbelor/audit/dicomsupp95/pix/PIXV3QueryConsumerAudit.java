/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_45 as the transaction and DETAIL_II as the detail type of the
 * message ID.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-45 PIX Query HL7 v3 audit of the Patient Identifier Cross-reference Consumer.
 */
public class PIXV3QueryConsumerAudit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, PIXV3QueryConsumerAudit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public PIXV3QueryConsumerAudit build() {
			return new PIXV3QueryConsumerAudit(this);
		}
	}

	private PIXV3QueryConsumerAudit(Builder b) {
		// These are the same constants as in PIXV3QueryManagerAudit, so the records of both nodes
		// have one shape.
		super(b, AuditCodes.ITI_45, AuditCodes.DETAIL_II);
	}
}
