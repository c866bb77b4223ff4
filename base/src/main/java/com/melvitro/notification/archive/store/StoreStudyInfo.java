/*
 * Groups the series of one study in a transfer, keyed by series instance UID. getSerInfo creates a
 * StoreSeriesInfo on first use and returns the same object later, under the shared
 * StoreInfoHandler monitor that the series also lock.
 */
package com.melvitro.notification.archive.store;

import java.io.File;
import java.util.Hashtable;

import org.dcm4che.data.Dataset;

/**
 * One study of a {@link StoreInfoHandler}: the data set of its first instance and its series by
 * series instance UID.
 */
public class StoreStudyInfo {

	private final StoreInfoHandler handler;
	private final Dataset ds;
	private final Hashtable<String, StoreSeriesInfo> mapSerInfo = new Hashtable<String, StoreSeriesInfo>();

	StoreStudyInfo(StoreInfoHandler handler, Dataset ds) {
		this.handler = handler;
		this.ds = ds;
	}

	public Dataset getDs() {
		return ds;
	}

	public Hashtable<String, StoreSeriesInfo> getMapSerInfo() {
		// Returns the live table, not a copy, so callers see series added later.
		return mapSerInfo;
	}

	/** The series of the UID, created with its folder (or file) and data set on first use. */
	public StoreSeriesInfo getSerInfo(File path, String serUid, Dataset ds) {
		synchronized (handler) {
			StoreSeriesInfo s = mapSerInfo.get(serUid);
			// For an existing UID the path and data set given now are ignored; the first caller's
			// values stay.
			if (s == null) {
				s = new StoreSeriesInfo(handler, path, serUid, ds);
				mapSerInfo.put(serUid, s);
			}
			return s;
		}
	}
}
