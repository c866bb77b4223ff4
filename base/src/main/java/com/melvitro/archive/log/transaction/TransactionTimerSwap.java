/*
 * Temporarily makes a timer the current timer of an ArchiveLogMessage and later restores the
 * previous one. Each construction must be matched by stopAndReset. Nested swaps must be reset in
 * reverse order, because each one restores the timer it saw when it was created.
 */
package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Makes a timer the current timer of a log for a while: the constructor starts (or takes) the
 * timer and sets it as current, {@link #stopAndReset()} stops it and sets the former current
 * timer again, so the timers of the steps in between become its children.
 */
public class TransactionTimerSwap {

	private final ArchiveLogMessage log;
	private final TransactionTimer orgTimer;
	private final TransactionTimer timer;

	/**
	 * starts a timer of the given name under the current timer of the log
	 */
	public TransactionTimerSwap(String name, ArchiveLogMessage log) {
		this.log = log;
		// Captured before the new timer is set, so stopAndReset restores exactly this one.
		this.orgTimer = log.getTransactionTimer();
		// The new timer is made under the timer that is current before the swap.
		this.timer = log.addOrCreateTransactionTimer(name);
		log.setTransactionTimer(timer);
	}

	/**
	 * uses the given (running) timer
	 */
	public TransactionTimerSwap(TransactionTimer timer, ArchiveLogMessage log) {
		this.log = log;
		this.orgTimer = log.getTransactionTimer();
		this.timer = timer;
		// The given timer is not started here, but stopAndReset still stops it.
		log.setTransactionTimer(timer);
	}

	public TransactionTimer getTransTimer() {
		return timer;
	}

	/**
	 * stops the timer and sets the former current timer of the log again
	 */
	public void stopAndReset() {
		timer.stopTimer();
		log.setTransactionTimer(orgTimer);
	}
}
