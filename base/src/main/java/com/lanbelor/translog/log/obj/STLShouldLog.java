/*
 * Wraps one threshold level and answers, for each severity, whether a message of that severity
 * passes it; the named methods are shorthands over shouldLog.
 */
package com.lanbelor.translog.log.obj;

/**
 * Answers which levels are logged at a given threshold level.
 */
public class STLShouldLog {

	private final STLLevel threshold;

	public STLShouldLog(STLLevel threshold) {
		this.threshold = threshold;
	}

	public STLLevel getLevel() {
		return threshold;
	}

	/**
	 * @return true if the level is at least as severe as the threshold
	 */
	public boolean shouldLog(STLLevel level) {
		// A null level is never logged. With threshold WARN, ERROR (ordinal 1 ≤ 2) passes and INFO
		// (ordinal 4) does not.
		return level != null && level.isAtLeast(threshold);
	}

	public boolean alert() {
		return shouldLog(STLLevel.ALERT);
	}

	public boolean error() {
		return shouldLog(STLLevel.ERROR);
	}

	public boolean warn() {
		return shouldLog(STLLevel.WARN);
	}

	public boolean notice() {
		return shouldLog(STLLevel.NOTICE);
	}

	public boolean info() {
		return shouldLog(STLLevel.INFO);
	}

	public boolean debug() {
		return shouldLog(STLLevel.DEBUG);
	}

	public boolean trace() {
		return shouldLog(STLLevel.TRACE);
	}

	/**
	 * @return true if contents are recorded for debugging (level DEBUG)
	 */
	public boolean debugContent() {
		// Content recording follows the DEBUG threshold, so it is on exactly when debug() is.
		return debug();
	}
}
