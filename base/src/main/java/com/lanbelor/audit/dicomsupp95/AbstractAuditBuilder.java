/*
 * Collects the values every transaction audit needs before a concrete builder's build creates the
 * Audit subclass. The fields are package-private so that Audit.addTransactionParticipants and
 * Audit.addPatients read them directly; outcome and both nodes are fixed at construction, while
 * the rest comes from chainable setters that each return the concrete builder type B.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * What the builders of the transaction audits share: the outcome, the two nodes of the transaction
 * (destination and source), the audit source, an optional human requestor and other known
 * participants, the patients and the ID of the message the transaction carried.
 *
 * @param <B> the builder itself (the setters return it)
 * @param <A> the audit it builds
 */
public abstract class AbstractAuditBuilder<B extends AbstractAuditBuilder<B, A>, A extends Audit> {

	final EventOutcomeIndicatorCodes outcome;
	final ActiveParticipant destination;
	final ActiveParticipant source;
	String auditSourceID;
	String auditSourceType;
	String sourceIdCode;
	ActiveParticipant humanRequestor;
	/**
	 * Never null: the initial lists are empty and the setters replace a null list with an empty
	 * one, so Audit can loop over them without checks.
	 */
	List<ActiveParticipant> otherKnownParticipants = new ArrayList<ActiveParticipant>();
	List<String> patients = new ArrayList<String>();
	/**
	 * Written as the ParticipantObjectDetail of each patient only when the subclass also passes a
	 * detail type to addPatients.
	 */
	byte[] messageId;

	/**
	 * @param outcome the event outcome
	 * @param destination the receiving node (role 110152)
	 * @param source the sending node (role 110153)
	 */
	protected AbstractAuditBuilder(EventOutcomeIndicatorCodes outcome, ActiveParticipant destination, ActiveParticipant source) {
		this.outcome = outcome;
		this.destination = destination;
		this.source = source;
	}

	@SuppressWarnings("unchecked")
	private B self() {
		// The unchecked cast holds as long as each subclass names itself as B.
		return (B) this;
	}

	/** AuditSourceIdentification/@AuditSourceID (the source's UserID if not set) */
	public B setAuditSourceID(String auditSourceID) {
		this.auditSourceID = auditSourceID;
		return self();
	}

	/** the code of AuditSourceTypeCode (e.g. RFC 3881 "4" application server, or an OID) */
	public B setAuditSourceType(String auditSourceType) {
		this.auditSourceType = auditSourceType;
		return self();
	}

	/** the meaning (display name) of AuditSourceTypeCode, e.g. the name of the sending component */
	public B setSourceIdCode(String sourceIdCode) {
		this.sourceIdCode = sourceIdCode;
		return self();
	}

	/** the person who asked for the transaction, may be null */
	public B setHumanRequestor(ActiveParticipant humanRequestor) {
		this.humanRequestor = humanRequestor;
		return self();
	}

	/** further participants (no role, not requestor) */
	public B setOtherKnownParticipants(List<ActiveParticipant> otherKnownParticipants) {
		// The given list is kept, not copied, so later changes by the caller show in the built
		// audit.
		this.otherKnownParticipants = otherKnownParticipants == null ? new ArrayList<ActiveParticipant>() : otherKnownParticipants;
		return self();
	}

	/** the patient (HL7 CX, e.g. "15000^^^&amp;1.2.3&amp;ISO"); null for none */
	public B setPatient(String patient) {
		// Replaces any patients set before; a null patient leaves the list empty.
		this.patients = new ArrayList<String>();
		if (patient != null) this.patients.add(patient);
		return self();
	}

	/** the patients (HL7 CX) */
	public B setPatients(List<String> patients) {
		this.patients = patients == null ? new ArrayList<String>() : patients;
		return self();
	}

	/** the ID of the message of the transaction (MSH-10, or the HL7 v3 message ID) */
	public B setMessageIdObject(byte[] messageId) {
		// The array is kept as given and base64 encoded when the audit is built.
		this.messageId = messageId;
		return self();
	}

	public abstract A build();
}
