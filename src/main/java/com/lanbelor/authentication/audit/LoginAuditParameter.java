/*
 * Immutable pair set once in the constructor: the getters return the final fields unchanged, with
 * no null or empty check, so whatever the caller passes reaches the login audit as is.
 */
package com.lanbelor.authentication.audit;

import com.melvitro.log.base.ActiveParticipant;

/**
 * Data of a login or logout audit ({@link LoginAudit}): the user who logs in or out and the device
 * (node) the user is authenticated on; the device's ID is also the audit source ID.
 */
public class LoginAuditParameter {

	private final String user;
	private final ActiveParticipant deviceName;

	/**
	 * @param user the user ID
	 * @param deviceName the authenticating device (e.g. its name and network access point)
	 */
	public LoginAuditParameter(String user, ActiveParticipant deviceName) {
		this.user = user;
		this.deviceName = deviceName;
	}

	public String getUser() {
		return user;
	}

	public ActiveParticipant getDeviceName() {
		return deviceName;
	}
}
