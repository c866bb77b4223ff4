package com.lanbelor.translog.log.obj;

/**
 * Kinds of transactions the STL records.
 */
public enum STLType {
	/** a request served by a backend service */
	Backend,
	/** work of a daemon (e.g. the forward queue) */
	Daemon
}
