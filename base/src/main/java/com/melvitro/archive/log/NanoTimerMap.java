/*
 * Keeps one NanoTimer per name, creating it on the first start and reusing it afterwards, and at
 * the end copies every timer into a TransactionTimer as a child. All methods synchronize on the
 * instance, so several threads can time steps into one map.
 */
package com.melvitro.archive.log;

import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link NanoTimer}s by name: each name sums up the time of its start/stop pairs.
 */
public class NanoTimerMap {

	/**
	 * The map type fixes the hand-over order: first-start order for LinkedHashMap, name order for
	 * TreeMap.
	 */
	private final Map<String, NanoTimer> timers;

	/**
	 * the timers are handed over in the order they were first started
	 */
	public NanoTimerMap() {
		this(false);
	}

	/**
	 * @param sorted true: the timers are handed over sorted by name
	 */
	public NanoTimerMap(boolean sorted) {
		timers = sorted ? new TreeMap<String, NanoTimer>() : new LinkedHashMap<String, NanoTimer>();
	}

	public synchronized void startTimer(String name) {
		NanoTimer t = timers.get(name);
		if (t == null) {
			// A new timer starts in its constructor, so this first start is counted once.
			timers.put(name, new NanoTimer(true));
		} else {
			t.start();
		}
	}

	/**
	 * @throws IllegalStateException if no timer of this name is running
	 */
	public synchronized void stopTimer(String name) {
		NanoTimer t = timers.get(name);
		// Throws both for unknown names and for timers already stopped, so an unmatched stop is
		// reported instead of passing silently.
		if (t == null || !t.isRunning()) throw new IllegalStateException("NanoTimer '" + name + "' is not running");
		t.stop();
	}

	public synchronized void stopTimerIfNotStopped(String name) {
		NanoTimer t = timers.get(name);
		// Unlike stopTimer, unknown names and stopped timers are ignored.
		if (t != null) t.stop();
	}

	/**
	 * adds one child timer per name to the given timer
	 */
	public synchronized void setNanoTimerMapToTransactionTimer(TransactionTimer tm) {
		// A timer still running adds only its finished intervals, because only stop adds to the
		// sum.
		for (Map.Entry<String, NanoTimer> e : timers.entrySet()) {
			e.getValue().setNanoTimerToTransactionTimer(tm, e.getKey());
		}
	}
}
