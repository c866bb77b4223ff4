/*
 * Throttles a batch of worker threads: add releases a thread into a free slot or queues it, and
 * each finished callback frees the slot and releases queued threads in FIFO order. waitForAll
 * blocks until the finished count reaches the number of threads added. All state is guarded by
 * this object's monitor.
 */
package com.lanbelor.generalpurpose.utils.thread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Runs a group of {@link BaseMultiThread}s with at most maxParallelThreads at the same time (no
 * limit if it is 0 or less) and waits for all of them.
 *
 * @param <A> request type of the threads
 * @param <B> response type of the threads
 */
public class MultiThreadContainer<A, B> {

	private final String name;
	private final int maxParallelThreads;
	private final List<BaseMultiThread<A, B>> threads = new ArrayList<BaseMultiThread<A, B>>();
	private final LinkedList<BaseMultiThread<A, B>> waiting = new LinkedList<BaseMultiThread<A, B>>();
	private final Set<BaseMultiThread<A, B>> active = new HashSet<BaseMultiThread<A, B>>();
	/**
	 * Slots in use; a thread already finished when it is added never takes one.
	 */
	private int running = 0;
	private int finished = 0;

	public MultiThreadContainer(String name, int maxParallelThreads) {
		this.name = name;
		this.maxParallelThreads = maxParallelThreads;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a thread (started or not) and releases it at once if a slot is free, else when one
	 * becomes free.
	 */
	public synchronized void add(BaseMultiThread<A, B> thread) {
		thread.setContainer(this);
		threads.add(thread);
		if (thread.isFinished()) {
			// a thread running without container may be done already
			finished++;
			notifyAll();
			return;
		}
		active.add(thread);
		if (maxParallelThreads <= 0 || running < maxParallelThreads) {
			running++;
			thread.release();
		} else {
			waiting.add(thread);
		}
	}

	synchronized void finished(BaseMultiThread<A, B> thread) {
		// Drops callbacks for threads that add already counted as finished, so no thread is
		// counted twice.
		if (!active.remove(thread))
			return;
		finished++;
		// a thread that ran without container while still queued never took a slot
		if (!waiting.remove(thread))
			running--;
		// Example: limit 2 and five threads added: two run and three wait; each completion frees
		// one slot and releases the oldest waiter.
		while (!waiting.isEmpty() && (maxParallelThreads <= 0 || running < maxParallelThreads)) {
			running++;
			waiting.removeFirst().release();
		}
		notifyAll();
	}

	/**
	 * Blocks until every added thread is done.
	 */
	public synchronized void waitForAll() throws InterruptedException {
		// Counts finished callbacks, not threads, so an added thread whose run never ends keeps
		// this waiting; with none added it returns at once.
		while (finished < threads.size())
			wait();
	}

	public synchronized int size() {
		return threads.size();
	}

	/** @return the added threads, in the order they were added */
	public synchronized Iterator<BaseMultiThread<A, B>> iterator() {
		return new ArrayList<BaseMultiThread<A, B>>(threads).iterator();
	}
}
