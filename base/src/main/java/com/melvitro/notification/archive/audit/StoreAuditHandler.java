/*
 * Listener that turns a finished store transfer into one audit log record. It ignores the start
 * and before phases. At doNotification it reads the patient and the per-study map from the handler
 * and adds the calling and called AE titles, host and IP given at construction. Each study's
 * instance count is the sum of the instance lists of its series, and one info line is written per
 * study.
 */
package com.melvitro.notification.archive.audit;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;

/**
 * Writes the audit record of a store association (DICOM instances transferred) when its
 * {@link StoreInfoHandler} notifies: source (calling AE), destination (this device), patient and
 * the studies with their instance counts, into the archive's audit log.
 */
public class StoreAuditHandler implements StoreInfoListener {

	private final String hostname;
	private final String ip;
	private final String called;
	private final String calling;
	private final String deviceName;

	public StoreAuditHandler(String hostname, String ip, String called, String calling, String deviceName) {
		this.hostname = hostname;
		this.ip = ip;
		this.called = called;
		this.calling = calling;
		this.deviceName = deviceName;
	}

	public void startNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void beforeNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void doNotification(StoreInfoHandler h, ArchiveLogMessage log) {
		ArchiveLogMessage audit = new ArchiveLogMessage(new Action("DICOM_INSTANCES_TRANSFERRED"),
				"DICOM instances transferred '" + calling + "' -> '" + called + "' " + h.getInfo(), deviceName);
		audit.addInfo("Source: " + calling + ", Destination: " + called + " on " + hostname + " (" + ip + ")");
		audit.addInfo("Patient: " + h.getPatientId());
		for (String styUid : h.getMapStyInfo().keySet()) {
			StoreStudyInfo sty = h.getMapStyInfo().get(styUid);
			int n = 0;
			// Counts list entries, not distinct UIDs: a study whose series hold 3 and 2 instances
			// reports 5.
			for (StoreSeriesInfo ser : sty.getMapSerInfo().values())
				n += ser.getListInst().size();
			audit.addInfo("Study " + styUid + ": " + n + " instances");
		}
		// Written at most once per handler, because StoreInfoHandler.doNotify runs doNotification
		// only once.
		audit.log();
	}
}
