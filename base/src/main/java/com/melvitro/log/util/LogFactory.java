/*
 * Hands out one AuditLogger per name from a static concurrent map, and computeIfAbsent makes
 * concurrent first calls for a name get the same instance. A null name is stored under the empty
 * key because the map rejects null keys.
 */
package com.melvitro.log.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the named {@link AuditLogger}s; one instance per name and JVM.
 */
public class LogFactory {

	private static final ConcurrentHashMap<String, AuditLogger> loggers = new ConcurrentHashMap<String, AuditLogger>();

	private LogFactory() {
	}

	public static AuditLogger getAuditLogger(String name) {
		if (name == null) name = "";
		return loggers.computeIfAbsent(name, AuditLogger::new);
	}
}
