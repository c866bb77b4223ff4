/*
 * Measures a named step and its sub steps as a tree. Each node starts when it is created, adds
 * nanoseconds over its start/stop intervals and reports them in milliseconds. addChild reuses a
 * stopped child of the same name, so repeated steps add up. toString walks the tree depth first.
 * Node state is guarded by the node's own lock and the child list by the list's lock.
 */
package com.melvitro.archive.log.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A step timer of a transaction. Timers form a tree: {@link #addChild(String)} starts a timer
 * for a sub step. A child added under a name that already exists and is stopped is started
 * again, so the time of repeated steps adds up. Times are in milliseconds.
 */
public class TransactionTimer {

	private final String name;
	private final List<TransactionTimer> children = new ArrayList<TransactionTimer>();
	private long startNanos;
	private long elapsedNanos = 0;
	private boolean running;
	/**
	 * Number of starts, including the one from the constructor; printed as "(Nx)" when it is above
	 * 1.
	 */
	private int count = 0;

	public TransactionTimer(String name) {
		this.name = name;
		// Starting here means every timer is running right after creation and stays so until
		// stopTimer is called.
		start();
	}

	private synchronized void start() {
		startNanos = System.nanoTime();
		running = true;
		count++;
	}

	public String getName() {
		return name;
	}

	/**
	 * starts a timer for a sub step, or restarts the stopped one of the same name
	 */
	public TransactionTimer addChild(String childName) {
		synchronized (children) {
			for (TransactionTimer c : children) {
				// Only a stopped child is reused; if the same-named child is still running, a
				// second child of that name is added, so overlapping steps keep separate times.
				if (c.name.equals(childName) && !c.isRunning()) {
					c.start();
					return c;
				}
			}
			TransactionTimer c = new TransactionTimer(childName);
			children.add(c);
			return c;
		}
	}

	public List<TransactionTimer> getChildren() {
		synchronized (children) {
			// Returns a copy, so callers and append can iterate while other threads add children.
			return new ArrayList<TransactionTimer>(children);
		}
	}

	/**
	 * stops the timer; a stopped timer is not changed
	 */
	public synchronized void stopTimer() {
		if (running) {
			// e.g. start at 1,000 ns and stop at 5,000,000 ns adds 4,999,000 ns; a second stop
			// adds nothing.
			elapsedNanos += System.nanoTime() - startNanos;
			running = false;
		}
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * @return the time measured so far in ms (up to now if still running)
	 */
	public synchronized long getTransactionTime() {
		long n = elapsedNanos;
		// Counts the open interval without stopping the timer; truncates, e.g. 4,999,000 ns gives
		// 4 ms.
		if (running) n += System.nanoTime() - startNanos;
		return n / 1000000L;
	}

	/**
	 * sets the measured time in ms (for steps measured elsewhere)
	 */
	public synchronized void setTransactionTime(long millis) {
		// Replaces rather than adds; resetting startNanos on a running timer makes later reads
		// give millis plus only the time after this call.
		elapsedNanos = millis * 1000000L;
		if (running) startNanos = System.nanoTime();
	}

	/**
	 * @param singleLine true: the tree in one line, false: one line per timer, indented
	 */
	public String toString(boolean singleLine) {
		StringBuilder sb = new StringBuilder();
		append(sb, 0, singleLine);
		return sb.toString();
	}

	private void append(StringBuilder sb, int depth, boolean singleLine) {
		if (singleLine) {
			// Single-line output looks like "load:12ms (2x) [parse:3ms, save:9ms]"; multi-line
			// output puts each node on its own line, indented two spaces per level.
			sb.append(name).append(':').append(getTransactionTime()).append("ms");
		} else {
			if (depth > 0) sb.append('\n');
			for (int i = 0; i < depth; i++) sb.append("  ");
			sb.append(name).append(" : ").append(getTransactionTime()).append(" ms");
		}
		synchronized (this) {
			// Read under the node's lock because other threads may start or stop it while the text
			// is built.
			if (count > 1) sb.append(" (").append(count).append("x)");
			if (running) sb.append(" (running)");
		}
		List<TransactionTimer> cs = getChildren();
		if (cs.isEmpty()) return;
		if (singleLine) sb.append(" [");
		for (int i = 0; i < cs.size(); i++) {
			if (singleLine && i > 0) sb.append(", ");
			cs.get(i).append(sb, depth + 1, singleLine);
		}
		if (singleLine) sb.append(']');
	}

	public String toString() {
		return toString(false);
	}
}
