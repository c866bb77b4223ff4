/*
 * Gathers one patient's transfer into a study map filled through getStyInfo, and drives a
 * three-phase listener notification. A handler is created by StoreInfoNotifier.getStoreInfoHandler
 * and touched by every further store. startNotify then runs startNotification on each listener and
 * hands the handler to the notifier thread, which calls doNotify(true) once isDue holds. doNotify
 * runs beforeNotification, backs off if any listener touched the handler, and otherwise runs
 * doNotification exactly once. Figures such as counts and sizes are recomputed from the map on
 * each call rather than stored.
 */
package com.melvitro.notification.archive.store;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Collects what one transfer (a store association, or the forwards of a patient in a forward
 * group) moved for one patient: studies, series and instances, sizes and times. Its listeners
 * (mails, audit, IAN, XDS-I, transport log ...) are notified once the transfer has been quiet for
 * the notify delay after {@link #startNotify()}, or at once by {@link #notifyNow()}. Handlers live
 * in the {@link StoreInfoNotifier} under their id.
 */
public class StoreInfoHandler {

	private final String logId;
	private final String id;
	private final String patientId;
	private final String info;
	private final long delay;
	/**
	 * Copy-on-write, so listeners may be added while a phase iterates; each loop sees a snapshot
	 * taken when it began.
	 */
	private final List<StoreInfoListener> listener = new CopyOnWriteArrayList<StoreInfoListener>();
	private final Hashtable<String, StoreStudyInfo> mapStyInfo = new Hashtable<String, StoreStudyInfo>();
	private final HashMap<String, Object> props = new HashMap<String, Object>();
	private volatile boolean old = false;
	/**
	 * The notifier thread reads these flags in isDue while other threads set them, hence volatile;
	 * notified only ever goes from false to true.
	 */
	private volatile boolean notifyStarted = false;
	private volatile boolean notified = false;
	private long startTime;
	/**
	 * The quiet-period clock: isDue measures the delay from this value, and updateTouched resets
	 * it to now.
	 */
	private volatile long lastTouched;
	private long notifyTime;

	StoreInfoHandler(String logId, String id, Dataset ds, long delay) {
		this.logId = logId;
		this.id = id;
		this.delay = delay;
		this.patientId = ds == null ? null : ds.getString(Tags.PatientID);
		// Example: name Doe^J and ID P1 give 'Doe^J' (P1); with no data set the text is empty and
		// the patient ID is null.
		this.info = ds == null ? "" : "'" + ds.getString(Tags.PatientName, "") + "' (" + patientId + ")";
		this.startTime = System.currentTimeMillis();
		this.lastTouched = startTime;
	}

	public String getId() {
		return id;
	}

	public String getLogId() {
		return logId;
	}

	public String getPatientId() {
		return patientId;
	}

	/** patient name and ID */
	public String getInfo() {
		return info;
	}

	/** false for a handler just created, true when it was found again under its id */
	public boolean isOld() {
		return old;
	}

	void setOld(boolean old) {
		this.old = old;
	}

	public void addStoreInfoListener(StoreInfoListener l) {
		// A listener equal to one already present is not added again, so it is not told twice in a
		// phase.
		if (!listener.contains(l))
			listener.add(l);
	}

	public List<StoreInfoListener> getListener() {
		return listener;
	}

	public HashMap<String, Object> props() {
		return props;
	}

	public Hashtable<String, StoreStudyInfo> getMapStyInfo() {
		return mapStyInfo;
	}

	/** The study of the UID, created with the data set on first use. */
	public StoreStudyInfo getStyInfo(String styUid, Dataset ds) {
		// The handler's lock makes lookup and creation one step, so two stores of the same new
		// study share one StoreStudyInfo; only the first data set is used.
		synchronized (this) {
			StoreStudyInfo s = mapStyInfo.get(styUid);
			if (s == null) {
				s = new StoreStudyInfo(this, ds);
				mapStyInfo.put(styUid, s);
			}
			return s;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getLastTouched() {
		return lastTouched;
	}

	/** Postpones the notification by the notify delay. */
	public void updateTouched() {
		lastTouched = System.currentTimeMillis();
	}

	public long getNotifyTime() {
		return notifyTime;
	}

	public long getDelay() {
		return delay;
	}

	// ------------------------------------------------------------------ figures

	private List<StoreInstanceInfo> instances() {
		List<StoreInstanceInfo> l = new ArrayList<StoreInstanceInfo>();
		// Locks only while collecting the instances; the sums then run over this copy.
		synchronized (this) {
			for (StoreStudyInfo sty : mapStyInfo.values())
				for (StoreSeriesInfo ser : sty.getMapSerInfo().values())
					l.addAll(ser.getMapInst().values());
		}
		return l;
	}

	public int calculateInstCount() {
		return instances().size();
	}

	/** bytes of all files */
	public long getTotSize() {
		long n = 0;
		for (StoreInstanceInfo i : instances())
			n += i.getFileLen();
		return n;
	}

	/** bytes of pixel data streamed */
	public long getStreamSize() {
		long n = 0;
		for (StoreInstanceInfo i : instances())
			n += i.getPixDataLen();
		return n;
	}

	/** ms spent streaming the instances */
	public long getImgSendTime() {
		long n = 0;
		for (StoreInstanceInfo i : instances())
			n += i.getStreamTime();
		return n;
	}

	/** A number as text with at most two decimals ("12.3456" gives "12.34"). */
	public static String cut(String s) {
		if (s == null)
			return null;
		int dot = s.indexOf('.');
		// Exponent forms are returned unchanged, because cutting after the dot would drop the
		// exponent. Examples: "3.14159" gives "3.14", "2.5" stays "2.5" because the end is capped
		// at the length, and "7" and "1.5E3" come back as they are.
		if (dot < 0 || s.indexOf('E') >= 0)
			return s;
		return s.substring(0, Math.min(s.length(), dot + 3));
	}

	/** A DA or TM value of the data set formatted for display, "" if absent. */
	public String getDate(int tag, Dataset ds) {
		String s = ds == null ? null : ds.getString(tag);
		if (s == null || s.trim().length() == 0)
			return "";
		try {
			Date d = ds.getDate(tag);
			if (d == null)
				return s;
			// A value of at most 8 characters with no colon is shown with the date pattern, unless
			// the tag is StudyTime or SeriesTime; anything else uses the time pattern. A failed
			// parse or a null date returns the raw text.
			return new SimpleDateFormat(s.length() <= 8 && s.indexOf(':') < 0 && tag != Tags.StudyTime
					&& tag != Tags.SeriesTime ? "dd.MM.yyyy" : "HH:mm:ss").format(d);
		} catch (Exception e) {
			return s;
		}
	}

	/** A value of the data set, "" if absent. */
	public String getString(int tag, Dataset ds) {
		String s = ds == null ? null : ds.getString(tag);
		return s == null ? "" : s;
	}

	// ------------------------------------------------------------------ notification

	/** The transfer ended: the listeners are notified once it has been quiet for the delay. */
	public void startNotify() {
		// Makes startNotify run once; a second call neither reruns the listeners nor resets the
		// quiet period.
		if (notifyStarted)
			return;
		notifyStarted = true;
		// Starts the quiet period when the transfer ended, so isDue waits a full delay from this
		// point.
		updateTouched();
		ArchiveLogMessage log = newLog("startNotify");
		for (StoreInfoListener l : listener) {
			try {
				l.startNotification(this, log);
			} catch (Exception e) {
				// A failing listener is recorded in the log, and the rest still run.
				log.addError("StoreInfoHandler startNotification of " + l, e);
			}
		}
		log.log();
		// Starts the notifier thread on first use and wakes it, so the due check does not wait out
		// the thread's sleep.
		StoreInfoNotifier.getInstance().scheduled(this);
	}

	boolean isNotifyStarted() {
		return notifyStarted;
	}

	boolean isDue(long now) {
		// Example: delay 5000 and last touched at 10000 ms; not due at 14999, due at 15000,
		// provided startNotify ran and no notification has happened yet.
		return notifyStarted && !notified && now - lastTouched >= delay;
	}

	/** Notifies the listeners now and removes the handler from the notifier. */
	public void notifyNow() {
		// Removed first so the notifier thread cannot pick the handler up again; if the thread
		// already took it, the notified flag keeps the listeners from being told twice.
		StoreInfoNotifier.getInstance().remove(this);
		doNotify(false);
	}

	/** Runs beforeNotification (which may postpone) and doNotification; true if notified. */
	boolean doNotify(boolean askBefore) {
		ArchiveLogMessage log = newLog("notify");
		try {
			if (askBefore) {
				// Snapshot of the quiet clock: if any beforeNotification calls updateTouched, the
				// values differ and the method returns false, and the notifier then puts the
				// handler back to wait again.
				long touched = lastTouched;
				for (StoreInfoListener l : listener) {
					try {
						l.beforeNotification(this, log);
					} catch (Exception e) {
						log.addError("StoreInfoHandler beforeNotification of " + l, e);
					}
				}
				if (lastTouched != touched)
					return false;
			}
			// Test-and-set under the lock, so notifyNow and the notifier thread acting on the same
			// handler run doNotification only once; the later caller returns true without
			// notifying.
			synchronized (this) {
				if (notified)
					return true;
				notified = true;
			}
			notifyTime = System.currentTimeMillis();
			for (Iterator<StoreInfoListener> it = listener.iterator(); it.hasNext();) {
				StoreInfoListener l = it.next();
				try {
					l.doNotification(this, log);
				} catch (Exception e) {
					log.addError("StoreInfoHandler doNotification of " + l, e);
				}
			}
			return true;
		} finally {
			// The log is written on every exit, including the postponed return and the repeat
			// call.
			log.log();
		}
	}

	private ArchiveLogMessage newLog(String what) {
		return new ArchiveLogMessage(new Action("StoreInfoHandler"), "StoreInfoHandler " + what + " " + logId + " " + id);
	}

	public String toString() {
		return "StoreInfoHandler[" + id + ", " + info + ", studies=" + mapStyInfo.size() + ", listeners=" + listener.size() + "]";
	}
}
