/*
 * Puts its own java.util.logging level as a filter in front of a log4j logger named "AL." plus the
 * logger name. Events and messages first pass isLoggable against that level, and toPriority then
 * maps their level onto log4j ERROR, WARN or INFO. Instances come from LogFactory, which keeps one
 * per name. The level is volatile, so a change made on one thread is seen by threads logging on
 * others.
 */
package com.melvitro.log.util;

import com.melvitro.log.base.LogEvent;

import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * A named log of the platform (one per device or component, see {@link LogFactory}). It holds
 * the java.util.logging level that decides what the transaction logs of the device gather and
 * writes through the log4j logger "AL.&lt;name&gt;".
 */
public class AuditLogger {

	public static final String LOG4J_PREFIX = "AL.";

	private final String name;
	/**
	 * Starts at INFO, and setLevel turns null into INFO, so isLoggable can always read this field.
	 */
	private volatile Level level = Level.INFO;
	private final Logger log4j;

	AuditLogger(String name) {
		this.name = name;
		this.log4j = Logger.getLogger(LOG4J_PREFIX + name);
	}

	/**
	 * @return the name of the logger, the device name
	 */
	public String getDeviceName() {
		return name;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level == null ? Level.INFO : level;
	}

	/**
	 * @return true if messages of the given level are gathered at the level of this logger
	 */
	public boolean isLoggable(Level l) {
		int lv = level.intValue();
		// Example: at logger level INFO (800), FINE (500) is dropped and WARNING (900) passes. At
		// OFF nothing passes, including an event at OFF itself.
		return l.intValue() >= lv && lv != Level.OFF.intValue();
	}

	/**
	 * @return the log4j logger the messages are written to
	 */
	public Logger getLog4jLogger() {
		return log4j;
	}

	/**
	 * writes the event if its level is loggable (or it does not ask for the check)
	 */
	public void log(LogEvent le) {
		// An event built with checkLevel false is passed to log4j whatever this logger's level is;
		// log4j's own configuration still decides whether it appears.
		if (le.isCheckLevel() && !isLoggable(le.getLevel())) return;
		log4j.log(toPriority(le.getLevel()), le.toString());
	}

	/**
	 * writes a message at the given level, if loggable
	 */
	public void log(Level l, String msg) {
		if (isLoggable(l)) log4j.log(toPriority(l), msg);
	}

	/**
	 * maps a java.util.logging level onto the log4j level the text is written with; every level
	 * below WARNING is written as INFO, since the level of this logger has already decided
	 */
	public static Priority toPriority(Level l) {
		int v = l.intValue();
		// A custom level of 950 lies between WARNING (900) and SEVERE (1000), so it maps to WARN.
		if (v >= Level.SEVERE.intValue()) return org.apache.log4j.Level.ERROR;
		if (v >= Level.WARNING.intValue()) return org.apache.log4j.Level.WARN;
		return org.apache.log4j.Level.INFO;
	}

	public String toString() {
		return "AuditLogger " + name + " (" + level + ")";
	}
}
