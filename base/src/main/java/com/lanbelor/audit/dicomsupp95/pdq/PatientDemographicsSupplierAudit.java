/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_21 as the transaction and DETAIL_MSH_10 as the detail type of the
 * message ID.
 */
package com.lanbelor.audit.dicomsupp95.pdq;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-21 Patient Demographics Query audit of the Patient Demographics Supplier.
 */
public class PatientDemographicsSupplierAudit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, PatientDemographicsSupplierAudit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public PatientDemographicsSupplierAudit build() {
			return new PatientDemographicsSupplierAudit(this);
		}
	}

	private PatientDemographicsSupplierAudit(Builder b) {
		// These are the same constants as in the consumer's ITI-21 audit, so both records have the
		// same shape and differ only in the nodes passed in.
		super(b, AuditCodes.ITI_21, AuditCodes.DETAIL_MSH_10);
	}
}
