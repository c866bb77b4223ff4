/*
 * Builds the Application Activity audit for an application start or stop. The full constructor
 * adds the application and the optional launcher as active participants and then the audit source.
 * The string constructor wraps plain IDs and names in ActiveParticipant objects and leaves the
 * application role, source type and time unset, so the event time is when it runs. Builder
 * collects the common values, fills the audit source ID from the application ID when none is
 * given, and calls the string constructor.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.Date;

/**
 * DICOM "Application Activity" audit (110100, action "E") of an application (an IHE actor) that
 * starts (event type 110120) or stops (110121): the application (role 110150), the user or process
 * that started or stopped it (role 110151 Application Launcher) and the audit source.
 */
public class ActorStartStop extends Audit {

	/**
	 * @param start true: application start, false: application stop
	 * @param outcome the outcome
	 * @param auditSourceID ID of the audit source
	 * @param auditEnterpriseSiteID enterprise site, may be null
	 * @param applicationRole a further role of the application (e.g. the IHE actor), may be null
	 * @param application the application
	 * @param userOrProcess the user or process that started or stopped it, may be null
	 * @param auditSourceType type of the audit source, may be null
	 * @param eventDateTime time of the start or stop, null for now
	 */
	public ActorStartStop(boolean start, EventOutcomeIndicatorCodes outcome, String auditSourceID, String auditEnterpriseSiteID,
			CodedValueType applicationRole, ActiveParticipant application, ActiveParticipant userOrProcess,
			CodedValueType auditSourceType, Date eventDateTime) {
		super(AuditCodes.EVENT_APPLICATION_ACTIVITY, "E", outcome, start ? AuditCodes.TYPE_APPLICATION_START
				: AuditCodes.TYPE_APPLICATION_STOP, eventDateTime);
		// The application is not the requestor; a null applicationRole is skipped by
		// addActiveParticipant, leaving only role 110150.
		addActiveParticipant(application, false, AuditCodes.ROLE_APPLICATION, applicationRole);
		// The launcher is the requestor; a null userOrProcess adds no participant at all.
		addActiveParticipant(userOrProcess, true, AuditCodes.ROLE_APPLICATION_LAUNCHER);
		// Called after the participants, though Audit keeps schema order whatever the order of
		// calls.
		setAuditSource(auditSourceID, auditEnterpriseSiteID, auditSourceType);
	}

	/**
	 * @param start true: application start, false: application stop
	 * @param outcome the outcome
	 * @param applicationID UserID of the application (e.g. its AE title or name)
	 * @param applicationAlternativeID e.g. the process ID, may be null
	 * @param applicationName may be null
	 * @param auditSourceID ID of the audit source
	 * @param auditEnterpriseSiteID may be null
	 * @param userOrProcessID the user or process that started or stopped the application, may be null
	 * @param userOrProcessName its name, may be null
	 * @param networkAccessPoint machine name or IP address of the application, may be null
	 * @param networkAccessPointIsIPAddress true: IP address, false: machine name
	 */
	public ActorStartStop(boolean start, EventOutcomeIndicatorCodes outcome, String applicationID, String applicationAlternativeID,
			String applicationName, String auditSourceID, String auditEnterpriseSiteID, String userOrProcessID,
			String userOrProcessName, String networkAccessPoint, boolean networkAccessPointIsIPAddress) {
		// Network access point type "2" marks an IP address and "1" a machine name; Audit writes
		// it only when networkAccessPoint is not null. A null userOrProcessID drops the launcher
		// even when a name is given.
		this(start, outcome, auditSourceID, auditEnterpriseSiteID, null,
				new ActiveParticipant(applicationID, applicationAlternativeID, applicationName, networkAccessPoint,
						networkAccessPointIsIPAddress ? "2" : "1"),
				userOrProcessID == null ? null : new ActiveParticipant(userOrProcessID, null, userOrProcessName, null, null),
				null, null);
	}

	/**
	 * builds a start or stop audit step by step
	 */
	public static class Builder {
		private final boolean start;
		private final EventOutcomeIndicatorCodes outcome;
		private final String applicationID;
		private final String applicationName;
		private String auditSourceID;
		/**
		 * Only an ID: the launcher is built with no name.
		 */
		private String userOrProcess;
		private String networkAccessPoint;
		private boolean networkAccessPointIsIPAddress;

		/**
		 * @param start true: application start, false: application stop
		 * @param applicationID UserID of the application; also the audit source ID if none is set
		 * @param applicationName name of the application
		 */
		public Builder(boolean start, EventOutcomeIndicatorCodes outcome, String applicationID, String applicationName) {
			this.start = start;
			// A null outcome is allowed and is written as nominal success by Audit.
			this.outcome = outcome;
			this.applicationID = applicationID;
			this.applicationName = applicationName;
		}

		public Builder setUserOrProcessStarting(String userOrProcess) {
			this.userOrProcess = userOrProcess;
			return this;
		}

		public Builder setAuditSourceId(String auditSourceID) {
			this.auditSourceID = auditSourceID;
			return this;
		}

		/**
		 * @param isIPAddress true: an IP address, false: a machine name
		 */
		public Builder setNetworkAccessPoint(String networkAccessPoint, boolean isIPAddress) {
			this.networkAccessPoint = networkAccessPoint;
			this.networkAccessPointIsIPAddress = isIPAddress;
			return this;
		}

		/**
		 * Example: new Builder(true, outcome, "APP1", "App").build() gives a start audit whose
		 * AuditSourceID is APP1, with no enterprise site, alternative ID or launcher name.
		 */
		public ActorStartStop build() {
			return new ActorStartStop(start, outcome, applicationID, null, applicationName,
					auditSourceID != null ? auditSourceID : applicationID, null, userOrProcess, null,
					networkAccessPoint, networkAccessPointIsIPAddress);
		}
	}
}
