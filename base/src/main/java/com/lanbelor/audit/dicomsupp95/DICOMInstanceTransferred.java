/*
 * Builds the instances-transferred audit record. The builder holds the outcome, the two transfer
 * nodes, an event action code and the study UIDs as plain strings. The private constructor writes
 * the event with the chosen action, then the transaction participants, then one study object per
 * UID, and the patients last.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * DICOM "DICOM Instances Transferred" audit (110104): source and destination of the transfer,
 * other known participants, the audit source, the studies (type 2, role 3, ID type 110180) and the
 * patients. The event action is "C" (the instances were created at the destination, the default),
 * "R" (read) or "U" (update).
 */
public class DICOMInstanceTransferred extends Audit {

	public static class Builder extends AbstractAuditBuilder<Builder, DICOMInstanceTransferred> {

		/**
		 * This is the action when setEventActionCode is never called. Whatever string the setter
		 * receives is passed through as the event action unchanged.
		 */
		String eventActionCode = "C";
		List<String> studies = new ArrayList<String>();

		/**
		 * @param destination the node the instances went to
		 * @param source the node that sent them
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** "C", "R" or "U" */
		public Builder setEventActionCode(String eventActionCode) {
			this.eventActionCode = eventActionCode;
			return this;
		}

		/** the study instance UIDs */
		public Builder setStudyInstanceUID(List<String> studies) {
			// Null becomes an empty list, so the constructor's loop yields zero study objects
			// instead of failing.
			this.studies = studies == null ? new ArrayList<String>() : studies;
			return this;
		}

		public DICOMInstanceTransferred build() {
			return new DICOMInstanceTransferred(this);
		}
	}

	private DICOMInstanceTransferred(Builder b) {
		super(AuditCodes.EVENT_DICOM_INSTANCES_TRANSFERRED, b.eventActionCode, b.outcome, null, null);
		addTransactionParticipants(b);
		for (String study : b.studies) {
			addParticipantObject(study, "2", "3", AuditCodes.ID_STUDY_INSTANCE_UID, null, null);
		}
		addPatients(b, null);
	}
}
