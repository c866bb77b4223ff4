/*
 * Callback contract of StoreInfoHandler with three phases. startNotification is called when the
 * transfer ends. beforeNotification is called again each time the notification is postponed, and
 * notifyNow skips it. doNotification is called once per handler. All phases share the handler's
 * log for errors, and addInstance does nothing unless a listener overrides it.
 */
package com.melvitro.notification.archive.store;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Told by a {@link StoreInfoHandler} about the stores (or forwards) it collects: when its
 * notification is started (the transfer ended), just before the notification (a listener may
 * postpone it with {@link StoreInfoHandler#updateTouched()}), at the notification itself, and
 * of each instance added.
 */
public interface StoreInfoListener {

	void startNotification(StoreInfoHandler storeInfoHandler, ArchiveLogMessage log);

	void beforeNotification(StoreInfoHandler storeInfoHandler, ArchiveLogMessage log);

	void doNotification(StoreInfoHandler storeInfoHandler, ArchiveLogMessage log);

	/** An instance was added to the handler (stored or sent). */
	default void addInstance(org.dcm4che.data.Dataset ds) {
	}
}
