/*
 * Daemon thread that runs one flush of the DB flusher singleton with the given log; it starts
 * itself from its own constructor, so callers only construct it.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Runs one {@link DBFlusher#flush} in its own thread (flush on release of a store association
 * without holding up the release). The thread starts in the constructor.
 */
public class DBFlusherTread extends Thread {

	private final ArchiveLogMessage log;

	public DBFlusherTread(ArchiveLogMessage log) {
		super("DBFlusherTread");
		this.log = log;
		// Set before start(), because the daemon flag can't be changed after the thread has
		// started; a pending flush therefore never keeps the JVM alive.
		setDaemon(true);
		start();
	}

	public void run() {
		DBFlusher.instance().flush(log);
	}
}
