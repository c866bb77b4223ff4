/*
 * Concrete form audit for submitting a form. setFormID stores the document ID through setDataID.
 * The private constructor passes ITI_35 and the object name "Form" to FormAudit, which writes the
 * record.
 */
package com.lanbelor.audit.dicomsupp95.forms;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-35 Submit Form audit of the Form Receiver: the form it got (its document unique ID).
 */
public class FormReceiverAudit extends FormAudit {

	public static class Builder extends FormBuilder<Builder, FormReceiverAudit> {

		/**
		 * @param destination the Form Filler
		 * @param source this service
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** the document unique ID of the data, may be null */
		public Builder setFormID(String formID) {
			// Stored in the field FormAudit reads; left null, the audit carries no data object.
			return setDataID(formID);
		}

		public FormReceiverAudit build() {
			return new FormReceiverAudit(this);
		}
	}

	private FormReceiverAudit(Builder b) {
		super(b, AuditCodes.ITI_35, "Form");
	}
}
