/*
 * Orders the structured transaction log's severities by declaration position and maps
 * java.util.logging levels onto them, so a threshold test becomes one ordinal comparison.
 */
package com.lanbelor.translog.log.obj;

/**
 * Levels of the structured transaction log, most severe first.
 */
public enum STLLevel {
	/**
	 * Declaration order is the severity order, because isAtLeast compares ordinals; reordering
	 * these constants changes what gets logged.
	 */
	ALERT, ERROR, WARN, NOTICE, INFO, DEBUG, TRACE;

	/**
	 * @return true if this level is at least as severe as the given one
	 */
	public boolean isAtLeast(STLLevel other) {
		return ordinal() <= other.ordinal();
	}

	/**
	 * maps a java.util.logging level onto the STL level that is logged at it
	 */
	public static STLLevel fromJulLevel(java.util.logging.Level l) {
		int v = l.intValue();
		// OFF is tested first because its value is above SEVERE and would otherwise map to ERROR.
		if (v == java.util.logging.Level.OFF.intValue()) return ALERT;
		if (v >= java.util.logging.Level.SEVERE.intValue()) return ERROR;
		if (v >= java.util.logging.Level.WARNING.intValue()) return WARN;
		// JUL INFO (800) lands here, while CONFIG (700) falls through to DEBUG because it is at
		// least FINE (500); no JUL level yields NOTICE.
		if (v >= 750) return INFO; // INFO and CONTENT
		if (v >= java.util.logging.Level.FINE.intValue()) return DEBUG;
		return TRACE;
	}
}
