/*
 * Checked exception thrown by AuditMessage2 when building, serializing or sending an audit message
 * fails, usually with the cause attached.
 */
package com.melvitro.log.audittrail;

/**
 * Thrown when an audit message can not be built or sent.
 */
public class AuditTrailException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditTrailException(String msg) {
		super(msg);
	}

	public AuditTrailException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
