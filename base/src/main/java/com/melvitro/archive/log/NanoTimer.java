/*
 * Sums elapsed time over repeated start/stop pairs with System.nanoTime and counts the starts,
 * then reports the total as one stopped child of a TransactionTimer.
 */
package com.melvitro.archive.log;

import com.melvitro.archive.log.transaction.TransactionTimer;

/**
 * Adds up the time of repeated short steps in nanoseconds (start/stop pairs) and hands the sum
 * over to a {@link TransactionTimer}.
 */
public class NanoTimer {

	private long startNanos;
	private long sumNanos = 0;
	private boolean running = false;
	private int count = 0;

	/**
	 * @param start true: start measuring at once
	 */
	public NanoTimer(boolean start) {
		if (start) start();
	}

	public void start() {
		startNanos = System.nanoTime();
		running = true;
		// count rises on every start, even while running; a start while running resets startNanos,
		// so the time since the earlier start is not added.
		count++;
	}

	/**
	 * stops measuring; without a running measurement nothing happens
	 */
	public void stop() {
		if (running) {
			sumNanos += System.nanoTime() - startNanos;
			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public long getNanos() {
		return sumNanos;
	}

	public int getCount() {
		return count;
	}

	/**
	 * adds a stopped child timer named "name (count x)" with the summed time to the given timer
	 */
	public void setNanoTimerToTransactionTimer(TransactionTimer tm, String name) {
		if (tm == null) return;
		TransactionTimer c = tm.addChild(name + " (" + count + "x)");
		c.stopTimer();
		// This runs after stopTimer so that stopping cannot add running time on top; integer
		// division truncates, e.g. 2,999,999 ns gives 2 ms.
		c.setTransactionTime(sumNanos / 1000000L);
	}
}
