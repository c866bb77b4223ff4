/*
 * Thin subclass of the logging layer's ActiveParticipant that adds no fields or behaviour of its
 * own. Both constructors hand their arguments unchanged to the matching base constructor, so every
 * rule on the values is the base class's.
 */
package com.lanbelor.audit;

/**
 * An active participant of an ATNA audit message (RFC 3881 / DICOM Supplement 95
 * ActiveParticipant): a user, process or node taking part in the audited event. The audit message
 * that takes it decides its role (source, destination, human requestor, application ...).
 * <p>
 * It is the participant of the logging layer ({@link com.melvitro.log.base.ActiveParticipant}),
 * so both audit families share one model.
 */
public class ActiveParticipant extends com.melvitro.log.base.ActiveParticipant {

	/**
	 * @param userID user or process ID (e.g. the SOAP endpoint or "application|facility")
	 * @param alternativeUserID alternative ID (e.g. the process ID), may be null
	 */
	public ActiveParticipant(String userID, String alternativeUserID) {
		// No defaults are filled in here; a null alternative ID is passed on as it is.
		super(userID, alternativeUserID);
	}

	/**
	 * @param userID user or process ID
	 * @param alternativeUserID alternative ID, may be null
	 * @param userName user name, may be null
	 * @param networkAccessPointID machine name or IP address, may be null
	 * @param networkAccessPointTypeCode "1" machine name, "2" IP address, "3" telephone number
	 */
	public ActiveParticipant(String userID, String alternativeUserID, String userName, String networkAccessPointID,
			String networkAccessPointTypeCode) {
		super(userID, alternativeUserID, userName, networkAccessPointID, networkAccessPointTypeCode);
	}
}
