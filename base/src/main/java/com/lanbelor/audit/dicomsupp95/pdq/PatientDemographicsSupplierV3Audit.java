/*
 * Concrete query audit whose builder only fixes the result type. The private constructor hands the
 * builder to QueryAudit with ITI_47 as the transaction and DETAIL_II as the detail type of the
 * message ID.
 */
package com.lanbelor.audit.dicomsupp95.pdq;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-47 Patient Demographics Query HL7 v3 audit of the Patient Demographics Supplier.
 */
public class PatientDemographicsSupplierV3Audit extends QueryAudit {

	public static class Builder extends QueryBuilder<Builder, PatientDemographicsSupplierV3Audit> {

		/**
		 * @param destination the node that answers the query
		 * @param source the node that sends the query
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		public PatientDemographicsSupplierV3Audit build() {
			return new PatientDemographicsSupplierV3Audit(this);
		}
	}

	private PatientDemographicsSupplierV3Audit(Builder b) {
		// These are the same constants as in the consumer's ITI-47 audit, so both records have the
		// same shape and differ only in the nodes passed in.
		super(b, AuditCodes.ITI_47, AuditCodes.DETAIL_II);
	}
}
