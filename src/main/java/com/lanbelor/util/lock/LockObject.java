/*
 * Provides a flag-based lock that is handed over through this object's monitor. lockMe waits while
 * the flag is set and then sets it; waitMe sets the flag and then waits; waitForRelease only
 * waits. releaseLock clears the flag and wakes one waiting thread. Every state change is printed
 * to standard output.
 */
package com.lanbelor.util.lock;

public class LockObject {

	private boolean lock = false;
	private String name = "";
	/**
	 * Milliseconds passed to wait; zero means waiting with no timeout.
	 */
	private int waitTime = 0;

	public LockObject(String name) {
		// The instance hash code is appended so log lines from instances sharing a name can be
		// told apart.
		this.name = name + "."+hashCode();
	}
	
	public LockObject(String name, int waitTime) {
		this.name = name + "."+hashCode();
		this.waitTime =waitTime;
	}

	private void lock() {
		// Setting an already set flag is not refused; it only prints a warning and a stack trace.
		if (lock) {
			System.out.println(" LockObject Found NOT NULL LOCK !!");
			Thread.currentThread();
			Thread.dumpStack();
		}

		this.lock = true;
		System.out.println("!!!!!!!!  LockObject  SET NEW LOCK !!!! " + name);
	}

	private void checkLocked() throws Exception {
		synchronized (this) {
			if (lock) {
				System.out.println("!!!!!!!!  LockObject  WAIT for RELEASE !!!! " + name);
				if (waitTime != 0){ 
					wait(waitTime);
				} else {
					wait();
				}
				// The flag is cleared after waking, whether by notify, timeout or spurious wakeup.
				this.lock = false;
			} else {
				System.out.println("!!!!!!!!  LockObject  is not locked !!!! " + name);
			}
		}
	}
	
	public void releaseLock() {
		System.out.println("!!!!!!!!  LockObject  RELEASE LOCK !!!! " + name);
		synchronized (this) {
			if (lock) {
				System.out.println("******  LockObject  NOW NOTIFY LOCK !!!!!!!!!!!!! " + name);
				this.lock = false;
				notify();
			} else {
				System.out.println("no lock found return ");
			}
		}
	}

	
	public boolean isLocked() {
		return lock;
	}
	
	/**
	 * Holding the monitor here means checkLocked's wait releases it while blocked, and lock() runs
	 * with it held.
	 */
	public synchronized void lockMe() throws Exception {
		checkLocked();
		lock();
	}

	public void waitMe() throws Exception {
		lock();
		checkLocked();
	}

	public void waitForRelease() throws Exception {
		checkLocked();
	}

}
