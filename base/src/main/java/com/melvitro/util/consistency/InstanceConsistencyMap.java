/*
 * Keeps three maps keyed by SOP instance UID that share the same InstanceConsistency objects. The
 * getters return the live maps with no locking, so callers change them directly, as FSCheck does
 * when it moves an entry from the success map to the failed one.
 */
package com.melvitro.util.consistency;

import java.util.HashMap;

/**
 * The instances of a storage commitment request by SOP instance UID: all of them, those that
 * failed a check and those that passed.
 */
public class InstanceConsistencyMap {

	private final HashMap<String, InstanceConsistency> allInstances = new HashMap<String, InstanceConsistency>();
	private final HashMap<String, InstanceConsistency> failedInstances = new HashMap<String, InstanceConsistency>();
	/**
	 * FSCheck keeps an instance in only one of the failed and success maps by removing it before
	 * putting it; it never touches allInstances.
	 */
	private final HashMap<String, InstanceConsistency> succesInstances = new HashMap<String, InstanceConsistency>();

	public HashMap<String, InstanceConsistency> getAllInstances() {
		return allInstances;
	}

	public HashMap<String, InstanceConsistency> getFailedInstances() {
		return failedInstances;
	}

	public HashMap<String, InstanceConsistency> getSuccesInstances() {
		return succesInstances;
	}
}
