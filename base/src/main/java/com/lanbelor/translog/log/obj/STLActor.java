/*
 * Interns actors by name: forName returns the single instance for each name, so actors can be
 * compared with ==. The named constants are simply the first entries of the shared map.
 */
package com.lanbelor.translog.log.obj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actor (service) that writes an STL. The archive and proxy actors are constants; any other
 * actor (e.g. a proxy service type) is made by name with {@link #forName(String)}.
 */
public final class STLActor {

	/**
	 * Must be declared before the constants: static fields initialize in order, and the constants
	 * call forName, which needs the map.
	 */
	private static final Map<String, STLActor> actors = new ConcurrentHashMap<String, STLActor>();

	public static final STLActor CoreService = forName("CoreService");
	public static final STLActor ForwardQueue = forName("ForwardQueue");
	public static final STLActor StoreSCP = forName("StoreSCP");
	public static final STLActor StgCmtSCP = forName("StgCmtSCP");
	public static final STLActor MppsSCP = forName("MppsSCP");
	public static final STLActor IanSCP = forName("IanSCP");

	private final String name;

	private STLActor(String name) {
		this.name = name;
	}

	/**
	 * @return the actor of this name (one instance per name)
	 */
	public static STLActor forName(String name) {
		// A null name is stored under the empty name, and entries are never removed.
		return actors.computeIfAbsent(name == null ? "" : name, STLActor::new);
	}

	public String name() {
		return name;
	}

	public String toString() {
		return name;
	}
}
