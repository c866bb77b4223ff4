/*
 * Wraps one ArchiveLogMessage and forwards every level check and message to the log that is
 * current at call time. setLog redirects all later calls to a new message, and log() writes
 * whichever message is set then.
 */
package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

/**
 * A transaction of the EHR plug-ins: it logs through its {@link ArchiveLogMessage}
 * ({@link #getLog()}), which the host may replace.
 */
public class Transaction {

	/**
	 * Not final, since setLog replaces it; if it is null, every method here throws
	 * NullPointerException.
	 */
	private ArchiveLogMessage log;

	/**
	 * @param device device whose level the log follows
	 */
	public Transaction(Action action, String subject, String device) {
		// Builds its own message from action, subject and device; the other constructor takes a
		// message created elsewhere.
		this(new ArchiveLogMessage(action, subject, device));
	}

	public Transaction(ArchiveLogMessage log) {
		this.log = log;
	}

	public ArchiveLogMessage getLog() {
		return log;
	}

	public void setLog(ArchiveLogMessage log) {
		this.log = log;
	}

	public boolean shouldLogFine() {
		return log.shouldLogFine();
	}

	public boolean shouldLogFinest() {
		return log.shouldLogFinest();
	}

	public void addError(String msg) {
		log.addError(msg);
	}

	public void addError(String msg, Throwable t) {
		log.addError(msg, t);
	}

	public void addWarn(String msg) {
		log.addWarn(msg);
	}

	public void addWarn(String msg, Throwable t) {
		log.addWarn(msg, t);
	}

	public void addInfo(String msg) {
		log.addInfo(msg);
	}

	public void addFine(String msg) {
		log.addFine(msg);
	}

	public void addFinest(String msg) {
		log.addFinest(msg);
	}

	/**
	 * adds the message at level FINEST if that level is logged
	 */
	public void addFinestIfShouldLog(String msg) {
		// Checking first skips the add when FINEST is off; the caller still builds the message
		// text.
		if (log.shouldLogFinest()) log.addFinest(msg);
	}

	/**
	 * writes the log of the transaction
	 */
	public void log() {
		log.log();
	}
}
