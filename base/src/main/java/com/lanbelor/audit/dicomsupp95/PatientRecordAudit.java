/*
 * Base for the patient-record audits. A concrete builder fixes the default action code in its
 * constructor, and the caller may change it with setUpdate or setEventActionCode. The subclass
 * constructor passes its transaction code and message-ID detail type up to here. This constructor
 * writes the event with that action and transaction, then the transaction participants, then the
 * patients using that detail type.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import generated.atna.dicom95.CodedValueType;

/**
 * A "Patient Record" audit (DICOM 110110) of a patient identity transaction (e.g. ITI-8, ITI-44):
 * source and destination, the audit source and the patients, each with the ID of the message as
 * detail. The event action is "C" (create), "U" (update) or "D" (delete, e.g. the patient merged
 * away).
 */
public abstract class PatientRecordAudit extends Audit {

	/**
	 * builder of the patient record audits
	 */
	public abstract static class PatientRecordBuilder<B extends PatientRecordBuilder<B, A>, A extends PatientRecordAudit>
			extends AbstractAuditBuilder<B, A> {

		/**
		 * The subclass builder's constructor sets this first. After that, whichever of setUpdate
		 * and setEventActionCode is called last wins.
		 */
		String eventActionCode;

		protected PatientRecordBuilder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source,
				String eventActionCode) {
			super(outcome, destination, source);
			this.eventActionCode = eventActionCode;
		}

		/** true: the message updates the patient ("U"), false: it creates it ("C") */
		@SuppressWarnings("unchecked")
		public B setUpdate(boolean update) {
			// Only "U" or "C" can come out of this setter. Calling it on a builder that started as
			// "D" therefore replaces the delete action either way.
			this.eventActionCode = update ? "U" : "C";
			return (B) this;
		}

		/** "C", "U" or "D" */
		@SuppressWarnings("unchecked")
		public B setEventActionCode(String eventActionCode) {
			this.eventActionCode = eventActionCode;
			return (B) this;
		}
	}

	/**
	 * @param transaction the IHE transaction (event type)
	 * @param messageIdType the detail type of the message ID ("MSH-10" or "II")
	 */
	protected PatientRecordAudit(PatientRecordBuilder<?, ?> b, CodedValueType transaction, String messageIdType) {
		super(AuditCodes.EVENT_PATIENT_RECORD, b.eventActionCode, b.outcome, transaction, null);
		addTransactionParticipants(b);
		addPatients(b, messageIdType);
	}
}
