/*
 * Concrete form audit for retrieving a form. setPrepopID stores the prepopulation document ID
 * through setDataID. The private constructor passes ITI_34 and the object name "Prepop Data" to
 * FormAudit, which writes the record.
 */
package com.lanbelor.audit.dicomsupp95.forms;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.AuditCodes;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

/**
 * ITI-34 Retrieve Form audit of the Form Manager: the prepopulation data it got (its document unique ID).
 */
public class FormManagerAudit extends FormAudit {

	public static class Builder extends FormBuilder<Builder, FormManagerAudit> {

		/**
		 * @param destination the Form Filler
		 * @param source this service
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** the document unique ID of the data, may be null */
		public Builder setPrepopID(String prepopID) {
			// Stored in the field FormAudit reads; left null, the audit carries no data object.
			return setDataID(prepopID);
		}

		public FormManagerAudit build() {
			return new FormManagerAudit(this);
		}
	}

	private FormManagerAudit(Builder b) {
		super(b, AuditCodes.ITI_34, "Prepop Data");
	}
}
