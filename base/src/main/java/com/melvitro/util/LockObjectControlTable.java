/*
 * Tracks the running jobs of a group in a map guarded by this object's monitor. put registers a
 * job, and remove drops it and calls releaseLock on the LockObject once the map is empty.
 */
package com.melvitro.util;

import java.util.HashMap;

/**
 * Keeps the running jobs of a group (key: job id, value: what it works on) and releases the
 * group's lock when the last one is removed, so a thread waiting on the lock
 * ({@link LockObject#lockAndWait()}) goes on once all jobs are done.
 */
public class LockObjectControlTable {

	private final LockObject lock;
	/**
	 * A job id put twice is one entry, so a single remove ends it.
	 */
	private final HashMap<String, String> table = new HashMap<String, String>();

	public LockObjectControlTable(LockObject lock) {
		this.lock = lock;
	}

	public synchronized void put(String key, String value) {
		table.put(key, value);
	}

	/**
	 * Removes the job; releases the lock if no job is left.
	 */
	public synchronized void remove(String key) {
		// The emptiness check runs even when the key was unknown, so a remove on an empty table
		// also releases the lock.
		table.remove(key);
		if (table.isEmpty())
			lock.releaseLock();
	}

	public synchronized int size() {
		return table.size();
	}

	@Override
	public synchronized String toString() {
		return "LockObjectControlTable " + table;
	}
}
