/*
 * Singleton that keeps handlers by id in an insertion-ordered map guarded by its own monitor, with
 * one daemon thread started by the first scheduled call. Every 500 ms, or sooner when scheduled
 * wakes it, the thread removes all due handlers under the lock. It then notifies them outside the
 * lock, so slow listeners do not block getStoreInfoHandler. A handler whose notification was
 * postponed is put back unless a newer handler has taken its id meanwhile.
 */
package com.melvitro.notification.archive.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;

/**
 * Keeps the {@link StoreInfoHandler}s by id and notifies each, in a daemon thread, once its
 * transfer has been quiet for its delay after startNotify.
 */
public class StoreInfoNotifier implements Runnable {

	private static final Logger logger = Logger.getLogger(StoreInfoNotifier.class);
	private static final StoreInfoNotifier INSTANCE = new StoreInfoNotifier();

	private final Map<String, StoreInfoHandler> handlers = new LinkedHashMap<String, StoreInfoHandler>();
	private Thread thread;

	private StoreInfoNotifier() {
	}

	public static StoreInfoNotifier getInstance() {
		return INSTANCE;
	}

	/**
	 * The handler of the id: the one held (marked old and touched), or a new one for the data set's
	 * patient with the notify delay in ms.
	 */
	public synchronized StoreInfoHandler getStoreInfoHandler(String logId, String id, Dataset ds, long delayMs) {
		StoreInfoHandler h = handlers.get(id);
		if (h != null) {
			// A repeat lookup marks the handler old and restarts its quiet period, so each further
			// store pushes the notification back.
			h.setOld(true);
			h.updateTouched();
			return h;
		}
		h = new StoreInfoHandler(logId, id, ds, delayMs);
		handlers.put(id, h);
		return h;
	}

	/** The handler held under the id, or null. */
	public synchronized StoreInfoHandler getNullableStoreInfoHandler(String id) {
		return handlers.get(id);
	}

	synchronized void remove(StoreInfoHandler h) {
		// Removes the entry only if it is still this very handler, so a newer handler registered
		// under the same id stays.
		if (handlers.get(h.getId()) == h)
			handlers.remove(h.getId());
	}

	synchronized void scheduled(StoreInfoHandler h) {
		if (thread == null) {
			thread = new Thread(this, "StoreInfoNotifier");
			thread.setDaemon(true);
			thread.start();
		}
		notifyAll();
	}

	public void run() {
		while (true) {
			List<StoreInfoHandler> due = new ArrayList<StoreInfoHandler>();
			synchronized (this) {
				long now = System.currentTimeMillis();
				for (StoreInfoHandler h : handlers.values())
					if (h.isDue(now))
						due.add(h);
				for (StoreInfoHandler h : due)
					handlers.remove(h.getId());
			}
			for (StoreInfoHandler h : due) {
				try {
					// False means a listener postponed the notification; the handler then returns
					// to the map and is checked again on a later pass.
					if (!h.doNotify(true)) {
						synchronized (this) {
							if (!handlers.containsKey(h.getId()))
								handlers.put(h.getId(), h);
						}
					}
				} catch (Exception e) {
					logger.error("StoreInfoNotifier: notification of " + h + " failed", e);
				}
			}
			synchronized (this) {
				try {
					wait(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
