/*
 * Static registry, shared across threads, that maps a called AE title to its StoreListener.
 * Putting a null listener removes the entry. A lookup with a null title returns null without
 * touching the map, which rejects null keys.
 */
package com.melvitro.notification.archive.store;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The store listeners registered per called AE title.
 */
public class ArchiveListeners {

	private static final ConcurrentHashMap<String, StoreListener> storeListeners = new ConcurrentHashMap<String, StoreListener>();

	private ArchiveListeners() {
	}

	/** @return the listener of the called AE title, or null */
	public static StoreListener getStoreListenerForAet(String aet) {
		return aet == null ? null : storeListeners.get(aet);
	}

	public static void putStoreListenerForAet(String aet, StoreListener listener) {
		if (listener == null)
			storeListeners.remove(aet);
		else
			storeListeners.put(aet, listener);
	}
}
