/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_55 as the transaction and DETAIL_II as the detail type of the
 * message ID.
 */
package com.lanbelor.audit.dicomsupp95.xcpd;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-55 Cross Gateway Patient Discovery audit of the Initiating Gateway.
 */
public class XCPDInitiatingGatewayAudit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, XCPDInitiatingGatewayAudit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public XCPDInitiatingGatewayAudit build() {
			return new XCPDInitiatingGatewayAudit(this);
		}
	}

	private XCPDInitiatingGatewayAudit(Builder b) {
		// These are the same constants as in XCPDRespondingGatewayAudit, so both gateways write
		// records of one shape.
		super(b, AuditCodes.ITI_55, AuditCodes.DETAIL_II);
	}
}
