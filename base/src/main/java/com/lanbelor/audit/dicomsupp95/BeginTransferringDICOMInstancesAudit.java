/*
 * Builds the begin-transferring audit record. The builder collects the outcome, the destination
 * and source nodes, and a list of study participant objects. build() hands the builder to the
 * private constructor. The constructor writes the event first, then the transaction participants,
 * then one study object per list entry, and the patients last.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * DICOM "Begin Transferring DICOM Instances" audit (110102, action "E"): source and destination
 * of the transfer, other known participants, the audit source, the studies (type 2, role 3, ID type
 * 110180 Study Instance UID, with their own detail, e.g. "ContainsSOPClass") and the patients.
 */
public class BeginTransferringDICOMInstancesAudit extends Audit {

	public static class Builder extends AbstractAuditBuilder<Builder, BeginTransferringDICOMInstancesAudit> {

		/**
		 * Starts empty, so an audit built without setStudyInstanceUID simply has no study objects.
		 */
		List<ParticipantObject> studies = new ArrayList<ParticipantObject>();

		/**
		 * @param destination the node the instances go to
		 * @param source the node that sends them
		 */
		public Builder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(outcome, destination, source);
		}

		/** the studies: ID the study instance UID */
		public Builder setStudyInstanceUID(List<ParticipantObject> studies) {
			// A null list is replaced by an empty one, so the constructor's loop never sees null.
			// A given list is stored by reference, so changes made to it before build() still show
			// up.
			this.studies = studies == null ? new ArrayList<ParticipantObject>() : studies;
			return this;
		}

		public BeginTransferringDICOMInstancesAudit build() {
			return new BeginTransferringDICOMInstancesAudit(this);
		}
	}

	private BeginTransferringDICOMInstancesAudit(Builder b) {
		super(AuditCodes.EVENT_BEGIN_TRANSFERRING_DICOM_INSTANCES, "E", b.outcome, null, null);
		addTransactionParticipants(b);
		for (ParticipantObject study : b.studies) {
			addParticipantObject(study, "2", "3", AuditCodes.ID_STUDY_INSTANCE_UID);
		}
		addPatients(b, null);
	}
}
