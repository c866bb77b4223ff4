/*
 * Each constant binds an actor, a transaction and a message type to an HL7 version, the XSD file
 * name that HL7Validator loads, and a description. getMessageProfile scans the constants in
 * declaration order and returns the first one whose three keys equal the arguments, or null if
 * none does. A message type may appear under several constants when the actor or transaction
 * differs, as PRPA_IN201302UV02 does for PAT_IDENTITY_SRC with ITI_44 and for
 * PAT_IDENTITY_X_REF_MGR with ITI_46.
 */
package com.lanbelor.ihe.tf;

public enum MessageProfile {
	// V2
	QBP_Q23(Actor.PAT_IDENTITY_CONSUMER, Transaction.ITI_9, MessageType.QBP_Q23, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.92.xsd", ""), 
	// V3
	PRPA_IN201309UV02(Actor.PAT_IDENTITY_CONSUMER, Transaction.ITI_45, MessageType.PRPA_IN201309UV02, 
			MessageVersion.HL7V3, "PRPA_IN201309UV02.xsd", "Patient Registry Get Identifiers Query"),
	// V2
	ADT_A01(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A01, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.24.xsd", ""),
	ADT_A04(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A04, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.25.xsd", ""),
	ADT_A05(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A05, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.27.xsd", ""),
	ADT_A08(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A08, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.23.xsd", ""),
	ADT_A40(Actor.PAT_IDENTITY_SRC, Transaction.ITI_8, MessageType.ADT_A40, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.26.xsd", ""),
	// V3 Splitted for two actors
	PRPA_IN201301UV02(Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201301UV02, 
			MessageVersion.HL7V3, "PRPA_IN201301UV02.xsd", "Patient Registry Record Added"),
	/**
	 * Two constants share this message type, and constant names must be unique, so each copy
	 * carries its actor as a suffix.
	 */
	PRPA_IN201302UV02_PAT_IDENTITY_SRC(Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201302UV02, 
			MessageVersion.HL7V3, "PRPA_IN201302UV02.xsd", "Patient Registry Record Revised"),
	PRPA_IN201304UV02(Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201304UV02, 
			MessageVersion.HL7V3, "PRPA_IN201304UV02.xsd", "Patient Registry Duplicates Resolved"),
	// V2
	ADT_A31(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_10, MessageType.ADT_A31, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.28.xsd", ""),
	/**
	 * Acknowledgements are keyed to PAT_IDENTITY_X_REF_MGR with ITI_8, so a lookup of ACK_A01 with
	 * PAT_IDENTITY_SRC returns null.
	 */
	ACK_A01(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_8, MessageType.ACK_A01, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.147.xsd", ""),
	ACK_A04(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_8, MessageType.ACK_A04, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.148.xsd", ""),
	ACK_A05(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_8, MessageType.ACK_A05, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.149.xsd", ""),
	ACK_A08(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_8, MessageType.ACK_A08, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.150.xsd", ""),
	ACK_A40(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_8, MessageType.ACK_A40, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.151.xsd", ""),
	/**
	 * The constant name differs from its message type: a lookup with PAT_IDENTITY_X_REF_MGR, ITI_9
	 * and MessageType.RSP_K23 returns this constant RSP_Q23.
	 */
	RSP_Q23(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_9, MessageType.RSP_K23, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.30.xsd", ""),
	// V3
	PRPA_IN201302UV02_PAT_IDENTITY_X_REF_MGR(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_46, 
			MessageType.PRPA_IN201302UV02, MessageVersion.HL7V3, "PRPA_IN201302UV02.xsd", "Patient Registry Record Revised"),
	PRPA_IN201310UV02(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_45, MessageType.PRPA_IN201310UV02, 
			MessageVersion.HL7V3, "PRPA_IN201310UV02.xsd", "Patient Registry Get Identifiers Query Response"),
	MCCI_IN000002UV01(Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_44, MessageType.MCCI_IN000002UV01, 
			MessageVersion.HL7V3, "MCCI_IN000002UV01.xsd", "Patient Registry Patient Feed Acknowledgement"),
	
	// V2
	QBP_Q21(Actor.PDC, Transaction.ITI_21, MessageType.QBP_Q21, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.31.xsd", ""),
	QBP_ZV1(Actor.PDC, Transaction.ITI_22, MessageType.QBP_ZV1, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.34.xsd", ""),
	// V3
	PRPA_IN201305UV02(Actor.PDC, Transaction.ITI_47, MessageType.PRPA_IN201305UV02, 
			MessageVersion.HL7V3, "PRPA_IN201305UV02.xsd", "Patient Registry Find Candidates Query"),
	/**
	 * Shares actor and transaction with PRPA_IN201305UV02, so only the message type tells them
	 * apart in a lookup.
	 */
	QUQI_IN000003UV01(Actor.PDC, Transaction.ITI_47, MessageType.QUQI_IN000003UV01, 
			MessageVersion.HL7V3, "QUQI_IN000003UV01.xsd", "Patient Registry Find Candidates Query Continuation Option"),
	
	// V2
	RSP_K21(Actor.PDS, Transaction.ITI_21, MessageType.RSP_K21, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.35.xsd", ""),
	RSP_ZV1(Actor.PDS, Transaction.ITI_22, MessageType.RSP_ZV1, MessageVersion.HL7V2, "1.3.6.1.4.12559.11.1.1.42.xsd", ""),
	// V3
	PRPA_IN201306UV02(Actor.PDS, Transaction.ITI_47, MessageType.PRPA_IN201306UV02, 
			MessageVersion.HL7V3, "PRPA_IN201306UV02.xsd", "Patient Registry Find Candidates Query Response");
	
	/**
	 * The first three fields are the lookup keys that getMessageProfile compares; the constructor
	 * sets every field once.
	 */
	private final Transaction transaction;
	private final Actor actor;
	private final MessageType messageType;
	private final MessageVersion messageVersion;
	/**
	 * Bare file name with no folder; HL7Validator prefixes it with the folder for messageVersion.
	 */
	private final String profileName;
	private final String description;
	
	private MessageProfile(Actor actor, Transaction transaction, MessageType messageType, 
			MessageVersion messageVersion, String profileName, String description) {
		this.actor = actor;
		this.transaction = transaction;
		this.messageType = messageType;
		this.messageVersion = messageVersion;
		this.profileName = profileName;
		this.description = description;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getDescription() {
		return description;
	}

	public MessageVersion getMessageVersion() {
		return messageVersion;
	}
	
	/**
	 * Linear search over values(). equals is called on the stored fields, so null arguments match
	 * nothing and yield null rather than an exception. No two constants share all three keys, so
	 * the scan order never changes which constant is returned.
	 */
	public static MessageProfile getMessageProfile(Actor inActor, Transaction inTransaction, MessageType inMessageType) {
		for (MessageProfile mp : MessageProfile.values()) {
			if (mp.actor.equals(inActor) &&
			    mp.transaction.equals(inTransaction) &&
			    mp.messageType.equals(inMessageType)) {
				return mp;
			}
			 
		}
		return null;
	}
}
