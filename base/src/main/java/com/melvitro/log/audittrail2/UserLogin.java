/*
 * Audit message of a user login. The event ID is always "User Authentication", and the event type
 * tells login from logout. The public constructor fixes the type to Login, and the package-private
 * one lets UserLogout reuse the whole build with its own type. The message has only the user and
 * the node as participants and no participant objects.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit message "User Authentication" / "Login" (DICOM 110114 / 110122).
 */
public class UserLogin extends AuditMessage2 {

	/**
	 * Package-visible so that subclasses in this package share the single instance as their event
	 * ID.
	 */
	static final CodedEntry USER_AUTHENTICATION = new CodedEntry("110114", "DCM", "User Authentication");

	/**
	 * @param eventOutcomeIndicator RFC 3881 outcome ("0" success, "4" minor, "8" serious, "12" major failure)
	 * @param auditSourceID ID of the audit source
	 * @param auditEnterpriseSiteID enterprise site
	 * @param auditSourceType type of the audit source
	 * @param userID the user who logs in
	 * @param userName name of the user, may be null
	 * @param node the node on which the user is authenticated, may be null
	 * @param networkAccessPointID where the user logs in from, may be null
	 * @param networkAccessPointTypeCode "1" machine name, "2" IP address; may be null
	 */
	public UserLogin(String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, String userID, String userName, ActiveParticipant node,
			String networkAccessPointID, String networkAccessPointTypeCode) {
		this(new CodedEntry("110122", "DCM", "Login"), eventOutcomeIndicator, auditSourceID, auditEnterpriseSiteID,
				auditSourceType, userID, userName, node, networkAccessPointID, networkAccessPointTypeCode);
	}

	/**
	 * Any CodedEntry can be passed as event type here; only the event ID and the action "E" are
	 * fixed.
	 */
	UserLogin(CodedEntry eventType, String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, String userID, String userName, ActiveParticipant node,
			String networkAccessPointID, String networkAccessPointTypeCode) {
		super(USER_AUTHENTICATION, "E", eventOutcomeIndicator);
		setEventTypeCode(eventType);
		// The user participant is built here from the separate fields, with no alternative user
		// ID, and is marked as requestor without a role.
		addActiveParticipant(new ActiveParticipant(userID, null, userName, networkAccessPointID, networkAccessPointTypeCode), true, null);
		// The node is never the requestor, and a null node is dropped.
		addActiveParticipant(node, false, null);
		setAuditSource(auditSourceID, auditEnterpriseSiteID, auditSourceType);
	}
}
