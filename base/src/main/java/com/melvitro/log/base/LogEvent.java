/*
 * Holds one record that AuditLogger.log turns into a single text entry. The constructor fixes
 * level, action, subject, device, the patient and transaction IDs and the check flag, and stamps
 * the creation time. The workflow ID and long message may be set afterwards. toString shows only
 * the IDs that are non-null and puts the long message on its own line.
 */
package com.melvitro.log.base;

import java.util.logging.Level;

/**
 * One log event written through an {@link com.melvitro.log.util.AuditLogger}: a level, the
 * action, a subject, the device, the IDs it belongs to (patient, transaction, workflow) and an
 * optional long message (e.g. a content log document).
 */
public class LogEvent {

	private final Level level;
	private final Action action;
	private final String subject;
	private final String device;
	private final String patID;
	private final String transID;
	/**
	 * Read by AuditLogger.log: when false, the event skips the logger's level filter entirely.
	 */
	private final boolean checkLevel;
	/**
	 * Stamped when the object is built, not when it is written, so an event logged later still
	 * carries the moment it was created.
	 */
	private final long time = System.currentTimeMillis();
	/**
	 * These two are the only fields that may change after construction, and both appear in
	 * toString only when set.
	 */
	private String workflowID;
	private String longMessage;

	/**
	 * @param level level of the event
	 * @param action the action
	 * @param subject subject line
	 * @param device the device
	 * @param patID patient ID, may be null
	 * @param transID transaction ID, may be null
	 * @param checkLevel true: the logger writes the event only if its level allows it; false: always
	 */
	public LogEvent(Level level, Action action, String subject, String device, String patID, String transID,
			boolean checkLevel) {
		this.level = level;
		this.action = action;
		this.subject = subject;
		this.device = device;
		this.patID = patID;
		this.transID = transID;
		this.checkLevel = checkLevel;
	}

	public Level getLevel() {
		return level;
	}

	public Action getAction() {
		return action;
	}

	public String getSubject() {
		return subject;
	}

	public String getDevice() {
		return device;
	}

	public String getPatID() {
		return patID;
	}

	public String getTransID() {
		return transID;
	}

	public boolean isCheckLevel() {
		return checkLevel;
	}

	public long getTime() {
		return time;
	}

	public String getWorkflowID() {
		return workflowID;
	}

	public void setWorkflowID(String workflowID) {
		this.workflowID = workflowID;
	}

	public String getLongMessage() {
		return longMessage;
	}

	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}

	public String toString() {
		// Example: level INFO, subject "stored", device D1, patID P7 and no other IDs gives "INFO
		// [<action>] stored (device=D1, patID=P7)"; a long message would follow after a newline.
		StringBuilder sb = new StringBuilder();
		sb.append(level).append(" [").append(action).append("] ").append(subject);
		sb.append(" (device=").append(device);
		if (patID != null) sb.append(", patID=").append(patID);
		if (transID != null) sb.append(", transID=").append(transID);
		if (workflowID != null) sb.append(", workflowID=").append(workflowID);
		sb.append(")");
		if (longMessage != null) sb.append("\n").append(longMessage);
		return sb.toString();
	}
}
