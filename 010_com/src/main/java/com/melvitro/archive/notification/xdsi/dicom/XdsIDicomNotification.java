package com.melvitro.archive.notification.xdsi.dicom;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;

import java.util.ArrayList;

/**
 * XDS-I: after a store association, a key object selection document (KOS) of the stored images
 * is to be made and published through the "DICOM image to KOS" configurations of the calling AE.
 * <p>
 * Not written yet: the KOS creation and its submission; the notification logs an error naming the
 * studies that were not published.
 */
public class XdsIDicomNotification implements StoreInfoListener {

	private final ArrayList list;
	private final String called;
	private final String calling;

	public XdsIDicomNotification(ArrayList list, String called, String calling) {
		this.list = list;
		this.called = called;
		this.calling = calling;
	}

	public void startNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void beforeNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void doNotification(StoreInfoHandler h, ArchiveLogMessage log) {
		log.addError("XdsIDicomNotification: studies " + h.getMapStyInfo().keySet() + " from " + calling + " to " + called
				+ " not published as KOS (" + list.size() + " configurations): XDS-I KOS creation not available");
	}
}
