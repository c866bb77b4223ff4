/*
 * Base for the form audits. A concrete builder stores the document ID through the package-private
 * setDataID, and the concrete audit passes its transaction and data-object name. The constructor
 * writes the event with action "C" and the transaction, then the transaction participants and the
 * patients. If an ID was set, it also writes the data object, whose ID type is that same
 * transaction.
 */
package com.lanbelor.audit.dicomsupp95.forms;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AbstractAuditBuilder;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit of an RFD transaction (ITI-34 Retrieve Form, ITI-35 Submit Form, ITI-36 Archive Form) as
 * the Form Manager, Receiver or Archiver records it: "Import" (110107, action "C") of the data it
 * got from the Form Filler, with source and destination, the audit source, the patient and the data
 * (type 2, role 3 report, ID type the transaction).
 */
public abstract class FormAudit extends Audit {

	/**
	 * builder of the form audits
	 */
	public abstract static class FormBuilder<B extends FormBuilder<B, A>, A extends FormAudit> extends AbstractAuditBuilder<B, A> {

		String dataID;

		protected FormBuilder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/**
		 * Package-private, so callers outside this package reach it only through each builder's
		 * own named setter.
		 */
		@SuppressWarnings("unchecked")
		B setDataID(String dataID) {
			this.dataID = dataID;
			return (B) this;
		}
	}

	/**
	 * @param dataName name of the data object ("Form", "Prepop Data")
	 */
	protected FormAudit(FormBuilder<?, ?> b, CodedValueType transaction, String dataName) {
		super(AuditCodes.EVENT_IMPORT, "C", b, transaction);
		addTransactionParticipants(b);
		addPatients(b, null);
		if (b.dataID != null) addParticipantObject(b.dataID, "2", "3", transaction, dataName, null);
	}
}
