/*
 * Runs one unit of work on a daemon thread, optionally held back until a container releases it,
 * then keeps result, error and timings. run waits on the thread's own monitor for release(), calls
 * exec, and in its finally block marks itself finished and reports to its container. Result, error
 * and timing fields are volatile so other threads can read them once isFinished is true.
 */
package com.lanbelor.generalpurpose.utils.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A worker thread that runs {@link #exec(Object)} once on its request and keeps the response or
 * the error for the caller. Subclasses usually call {@link #start()} at the end of their
 * constructor and are then added to a {@link MultiThreadContainer}; the thread waits until the
 * container releases it (which limits how many run at the same time) and tells the container
 * when it is done.
 *
 * @param <A> request type
 * @param <B> response type
 */
public abstract class BaseMultiThread<A, B> extends Thread {

	private final A rq;
	private final boolean bolWithoutContainer;
	private volatile B rsp = null;
	private volatile Throwable error = null;
	private volatile boolean released = false;
	private volatile boolean finished = false;
	private MultiThreadContainer<A, B> container = null;
	private final long created = System.currentTimeMillis();
	private volatile long timeRelease = 0;
	private volatile long timeExec = 0;

	/**
	 * @param name thread name
	 * @param rq request handed to exec
	 * @param bolWithoutContainer true: run as soon as started, without waiting for a container
	 */
	public BaseMultiThread(String name, A rq, boolean bolWithoutContainer) {
		super(name);
		this.rq = rq;
		this.bolWithoutContainer = bolWithoutContainer;
		setDaemon(true);
	}

	/**
	 * The work of this thread.
	 */
	public abstract B exec(A rq) throws Throwable;

	@Override
	public final void run() {
		try {
			if (!bolWithoutContainer) {
				synchronized (this) {
					// The loop guards against spurious wakeups; if release came before run got
					// here, released is already true and no wait happens.
					while (!released)
						wait();
				}
			}
			long start = System.currentTimeMillis();
			// Measured from construction, so it includes the queueing wait; without a container it
			// is only the start delay.
			timeRelease = start - created;
			try {
				rsp = exec(rq);
			} catch (Throwable t) {
				error = t;
			}
			timeExec = System.currentTimeMillis() - start;
		} catch (InterruptedException e) {
			// exec's own exceptions were caught above, so this catch is reached only when the
			// release wait was interrupted and exec never ran.
			error = e;
		} finally {
			MultiThreadContainer<A, B> c;
			// finished and container are handled under the same lock as setContainer, so add
			// either sees isFinished true or this callback follows. A callback for a thread add
			// already counted finds it missing from active and is ignored. The call is made
			// outside the lock, so this thread never holds its own monitor while taking the
			// container's.
			synchronized (this) {
				finished = true;
				c = container;
				notifyAll();
			}
			if (c != null)
				c.finished(this);
		}
	}

	synchronized void setContainer(MultiThreadContainer<A, B> container) {
		this.container = container;
	}

	/** lets the thread (waiting in run) start its work */
	synchronized void release() {
		released = true;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public A getRq() {
		return rq;
	}

	/** @return the response of exec, null before it is done or after an error */
	public B getRsp() {
		return rsp;
	}

	/** @return what exec threw, or null */
	public Throwable getError() {
		return error;
	}

	/** @return the error's stack trace as text, or null without error */
	public String getErrorString() {
		if (error == null)
			return null;
		StringWriter sw = new StringWriter();
		error.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** @return milliseconds from construction until the thread was allowed to run */
	public long getTimeRelease() {
		return timeRelease;
	}

	/** @return milliseconds exec took */
	public long getTimeExec() {
		return timeExec;
	}
}
