package com.melvitro.util;

/**
 * A named lock to hand control between threads; the archive's form of the util part's
 * {@link com.lanbelor.util.lock.LockObject} (lockMe is {@link #waitAndLock()}, waitMe is
 * {@link #lockAndWait()}), with a wait time that can be changed and a report whether the last
 * wait ended by time-out.
 * <p>
 * With a wait time of 0 a wait lasts until {@link #releaseLock()}; otherwise a wait ends after at
 * most that many milliseconds and the lock counts as released then ("auto released").
 */
public class LockObject extends com.lanbelor.util.lock.LockObject {

	private final String name;
	private int waitTime = 0;
	private boolean locked = false;
	private boolean autoReleased = false;

	public LockObject(String name) {
		this(name, 0);
	}

	public LockObject(String name, int waitTime) {
		super(name, waitTime);
		this.name = name + "." + hashCode();
		this.waitTime = waitTime;
	}

	public synchronized void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * Takes the lock and waits until another thread releases it (or the wait time is over), e.g.
	 * to sleep until woken.
	 */
	public synchronized void lockAndWait() throws Exception {
		locked = true;
		waitWhileLocked();
	}

	/**
	 * Waits until the lock is free (or the wait time is over), then takes it.
	 */
	public synchronized void waitAndLock() throws Exception {
		waitWhileLocked();
		locked = true;
	}

	/**
	 * Waits until the lock is free (or the wait time is over) without taking it.
	 */
	@Override
	public synchronized void waitForRelease() throws Exception {
		waitWhileLocked();
	}

	/**
	 * Frees the lock and wakes the threads waiting for it; does nothing if it is not held.
	 */
	@Override
	public synchronized void releaseLock() {
		if (locked) {
			locked = false;
			notifyAll();
		}
	}

	/**
	 * @return true if the last wait ended because the wait time was over, not by a release
	 */
	public synchronized boolean isAutoReleased() {
		return autoReleased;
	}

	@Override
	public synchronized boolean isLocked() {
		return locked;
	}

	/** the util part's name for {@link #waitAndLock()} */
	@Override
	public void lockMe() throws Exception {
		waitAndLock();
	}

	/** the util part's name for {@link #lockAndWait()} */
	@Override
	public void waitMe() throws Exception {
		lockAndWait();
	}

	private void waitWhileLocked() throws InterruptedException {
		autoReleased = false;
		if (waitTime <= 0) {
			while (locked)
				wait();
			return;
		}
		long end = System.currentTimeMillis() + waitTime;
		while (locked) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				// time is over: the lock is taken as released
				locked = false;
				autoReleased = true;
				return;
			}
			wait(left);
		}
	}

	@Override
	public String toString() {
		return "LockObject " + name + (locked ? " locked" : " free");
	}
}
