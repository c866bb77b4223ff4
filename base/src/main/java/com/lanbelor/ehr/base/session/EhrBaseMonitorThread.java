/*
 * Runs one daemon thread per monitor that wakes about once a second. On each wake it runs every
 * listener whose due time has passed, then sweeps expired application sessions when the session
 * interval has elapsed. Due times are kept per listener in a concurrent map and set again after
 * each run, so a slow run delays that listener's next run rather than causing a catch-up burst.
 * stop sets a volatile flag and interrupts the sleep. A stopped monitor never restarts;
 * getInstance hands out a fresh one instead.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The monitor daemon of a device (one at a time): it runs its listeners, each every
 * {@link EhrBaseMonitorThreadListener#getDesiredSleepInSec()} seconds (the first time after one such
 * interval), and every session check interval it destroys the expired sessions of the
 * {@link EhrApplication}. Each run has its own transaction log for the device; it is written unless
 * daemon logs are off (the listener may switch them off for a run with nothing to tell), and
 * always when the run failed.
 */
public class EhrBaseMonitorThread implements Runnable
{
	private static final Logger log = Logger.getLogger(EhrBaseMonitorThread.class);

	/**
	 * Guarded by the class lock through the synchronized static methods.
	 */
	private static EhrBaseMonitorThread instance = null;

	private final String deviceName;
	private final int sessionCheckSec;
	private final boolean writeDaemonLogs;
	private final CopyOnWriteArrayList<EhrBaseMonitorThreadListener> listeners = new CopyOnWriteArrayList<EhrBaseMonitorThreadListener>();
	/**
	 * The epoch millisecond at which each listener next runs; a listener has an entry here only
	 * while it is registered.
	 */
	private final Map<EhrBaseMonitorThreadListener, Long> nextRun = new ConcurrentHashMap<EhrBaseMonitorThreadListener, Long>();
	private Thread thread = null;
	/**
	 * Volatile because it is written by stop in the caller's thread and read by the loop in the
	 * monitor thread.
	 */
	private volatile boolean stopped = false;

	private EhrBaseMonitorThread(String deviceName, int sessionCheckSec, boolean writeDaemonLogs)
	{
		this.deviceName = deviceName;
		this.sessionCheckSec = sessionCheckSec;
		this.writeDaemonLogs = writeDaemonLogs;
	}

	/**
	 * @param deviceName the device whose logs the runs write
	 * @param sessionCheckSec seconds between two checks for expired sessions
	 * @param writeDaemonLogs whether the runs' logs are written
	 * @return the monitor; a new one if there is none or the last one was stopped
	 */
	public static synchronized EhrBaseMonitorThread getInstance(String deviceName, int sessionCheckSec, boolean writeDaemonLogs)
	{
		// The replacement takes the new arguments but starts with no listeners, because the old
		// monitor's listeners are not carried over.
		if (instance == null || instance.stopped)
			instance = new EhrBaseMonitorThread(deviceName, sessionCheckSec, writeDaemonLogs);
		return instance;
	}

	/**
	 * @return the monitor, null if none was created
	 */
	public static synchronized EhrBaseMonitorThread getNullAbleInstance()
	{
		return instance;
	}

	/**
	 * Starts the daemon thread (once).
	 */
	public synchronized void start()
	{
		// Guards against a second thread for the same monitor and against restarting one that was
		// stopped.
		if (thread != null || stopped)
			return;
		thread = new Thread(this, "EhrBaseMonitorThread-" + deviceName);
		thread.setDaemon(true);
		thread.start();
		log.info("EhrBaseMonitorThread started for " + deviceName);
	}

	/**
	 * Stops the thread and waits (at most 10 s) for a run in progress to end.
	 */
	public void stop(ArchiveLogMessage alm)
	{
		Thread th;
		synchronized (this)
		{
			stopped = true;
			th = thread;
		}
		if (th != null)
		{
			// Wakes the thread out of Thread.sleep, and the InterruptedException there ends the
			// loop at once.
			th.interrupt();
			try
			{
				// Waits at most 10000 ms; if a listener run takes longer, stop returns while the
				// thread is still working.
				th.join(10000);
			}
			catch (InterruptedException e)
			{
				// Restores the caller's interrupt flag, which catching InterruptedException had
				// cleared.
				Thread.currentThread().interrupt();
			}
		}
		if (alm != null)
			alm.addInfo("EhrBaseMonitorThread stopped for " + deviceName);
	}

	public boolean isRunning()
	{
		Thread th = thread;
		return th != null && th.isAlive() && !stopped;
	}

	public void addListener(EhrBaseMonitorThreadListener l)
	{
		if (l == null || listeners.contains(l))
			return;
		// The first run is one interval away: with getDesiredSleepInSec 60 it is due 60000 ms from
		// now. The Math.max(1, ...) turns 0 or a negative value into 1 s, so the listener cannot
		// become due on every pass of the loop.
		nextRun.put(l, System.currentTimeMillis() + Math.max(1, l.getDesiredSleepInSec()) * 1000L);
		listeners.add(l);
	}

	public void removeListener(EhrBaseMonitorThreadListener l)
	{
		listeners.remove(l);
		nextRun.remove(l);
	}

	public void removeAllListener()
	{
		listeners.clear();
		nextRun.clear();
	}

	public void run()
	{
		// The first sweep likewise waits one full interval; a sessionCheckSec of 0 or less becomes
		// 1 s.
		long nextSessionCheck = System.currentTimeMillis() + Math.max(1, sessionCheckSec) * 1000L;
		while (!stopped)
		{
			long now = System.currentTimeMillis();
			// Iterates a copy-on-write snapshot, so adding or removing a listener during a pass
			// does not disturb the loop.
			for (EhrBaseMonitorThreadListener l : listeners)
			{
				if (stopped)
					break;
				Long due = nextRun.get(l);
				// A null due time means the listener was removed after this snapshot was taken, so
				// it is skipped.
				if (due == null || now < due)
					continue;
				runListener(l);
				// Counted from the end of the run: a 60 s listener whose run takes 5 s starts
				// about 65 s after its previous start.
				nextRun.put(l, System.currentTimeMillis() + Math.max(1, l.getDesiredSleepInSec()) * 1000L);
			}
			if (now >= nextSessionCheck)
			{
				checkSessions();
				nextSessionCheck = System.currentTimeMillis() + Math.max(1, sessionCheckSec) * 1000L;
			}
			try
			{
				// The one-second sleep makes due times accurate to about a second; a listener can
				// run up to that much after its due time.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		log.info("EhrBaseMonitorThread ended for " + deviceName);
	}

	private void runListener(EhrBaseMonitorThreadListener l)
	{
		ArchiveLogMessage alm = new ArchiveLogMessage(new Action("EhrBaseMonitorThread"), l.getName(), deviceName);
		// Whether this run's log is written defaults to the monitor setting; the listener may
		// switch it off during l.run.
		alm.setWriteDaemonLogs(writeDaemonLogs);
		Transaction t = new Transaction(alm);
		try
		{
			l.run(t);
		}
		catch (Throwable e)
		{
			// A failure always forces the log to be written, overriding both the default and
			// whatever the listener set.
			t.getLog().setWriteDaemonLogs(true);
			t.addError("EhrBaseMonitorThread: " + l.getName() + " failed", e);
		}
		finally
		{
			t.log();
		}
	}

	private void checkSessions()
	{
		EhrApplication app = EhrApplication.getNullAbleInstance();
		// Before any application exists, or after it has been destroyed, the sweep is skipped and
		// writes no log.
		if (app == null)
			return;
		ArchiveLogMessage alm = new ArchiveLogMessage(new Action("EhrBaseMonitorThread"), "session check", deviceName);
		Transaction t = new Transaction(alm);
		try
		{
			int n = app.removeExpiredSessions(t);
			// The log is written only when sessions actually expired, so quiet sweeps add nothing
			// to the log.
			alm.setWriteDaemonLogs(writeDaemonLogs && n > 0);
		}
		catch (Throwable e)
		{
			t.getLog().setWriteDaemonLogs(true);
			t.addError("EhrBaseMonitorThread: session check failed", e);
		}
		finally
		{
			t.log();
		}
	}
}
