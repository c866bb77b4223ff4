/*
 * Holds the identity and network access point of one audit participant, which AuditMessage2.getXML
 * turns into an ActiveParticipant element. AuditMessage2 stores the requestor flag and role
 * alongside it, not here.
 */
package com.melvitro.log.base;

/**
 * An active participant of an audit message (RFC 3881 ActiveParticipant): a user, process or
 * node taking part in the audited event.
 */
public class ActiveParticipant {

	private String userID;
	private String alternativeUserID;
	private String userName;
	private String networkAccessPointID;
	private String networkAccessPointTypeCode;

	/**
	 * @param userID user or process ID
	 * @param alternativeUserID alternative ID (e.g. process ID), may be null
	 */
	public ActiveParticipant(String userID, String alternativeUserID) {
		// The name and network access point stay null, so getXML writes neither attribute for such
		// a participant.
		this(userID, alternativeUserID, null, null, null);
	}

	/**
	 * @param networkAccessPointTypeCode "1" machine name, "2" IP address, "3" telephone number
	 */
	public ActiveParticipant(String userID, String alternativeUserID, String userName, String networkAccessPointID,
			String networkAccessPointTypeCode) {
		this.userID = userID;
		this.alternativeUserID = alternativeUserID;
		this.userName = userName;
		this.networkAccessPointID = networkAccessPointID;
		this.networkAccessPointTypeCode = networkAccessPointTypeCode;
	}

	public String getId() {
		return userID;
	}

	public String getAlternativeId() {
		return alternativeUserID;
	}

	/**
	 * The only setter. AuditMessage2 keeps a reference to this object, so a change made before
	 * getXML runs is written into the XML.
	 */
	public void setAlternativeId(String alternativeUserID) {
		this.alternativeUserID = alternativeUserID;
	}

	public String getUserName() {
		return userName;
	}

	public String getNetworkAccessPointID() {
		return networkAccessPointID;
	}

	public String getNetworkAccessPointTypeCode() {
		return networkAccessPointTypeCode;
	}
}
