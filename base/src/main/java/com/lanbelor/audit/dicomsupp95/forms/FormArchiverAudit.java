/*
 * Concrete form audit for archiving. The builder's setFormID stores the document ID through the
 * shared setDataID. The private constructor passes ITI_36 and the object name "Form" to FormAudit,
 * which writes the record.
 */
package com.lanbelor.audit.dicomsupp95.forms;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-36 Archive Form audit of the Form Archiver: the form it got (its document unique ID).
 */
public class FormArchiverAudit extends FormAudit {

	public static class Builder extends FormBuilder<Builder, FormArchiverAudit> {

		/**
		 * @param destination the Form Filler
		 * @param source this service
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** the document unique ID of the data, may be null */
		public Builder setFormID(String formID) {
			// Delegates so the ID lands in the field FormAudit reads. Left null, no data object is
			// written.
			return setDataID(formID);
		}

		public FormArchiverAudit build() {
			return new FormArchiverAudit(this);
		}
	}

	private FormArchiverAudit(Builder b) {
		super(b, AuditCodes.ITI_36, "Form");
	}
}
