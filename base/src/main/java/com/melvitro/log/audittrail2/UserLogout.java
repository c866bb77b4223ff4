/*
 * Audit message of a user logout, built exactly like UserLogin except that the event type is
 * Logout.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;

import generated.atna.dicom95.CodedValueType;

/**
 * Audit message "User Authentication" / "Logout" (DICOM 110114 / 110123); the participants are
 * those of {@link UserLogin}.
 */
public class UserLogout extends UserLogin {

	public UserLogout(String eventOutcomeIndicator, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType auditSourceType, String userID, String userName, ActiveParticipant node,
			String networkAccessPointID, String networkAccessPointTypeCode) {
		// Calls the package-private UserLogin constructor, which only code in this package can
		// reach.
		super(new CodedEntry("110123", "DCM", "Logout"), eventOutcomeIndicator, auditSourceID, auditEnterpriseSiteID,
				auditSourceType, userID, userName, node, networkAccessPointID, networkAccessPointTypeCode);
	}
}
