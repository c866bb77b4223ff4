/*
 * Collects the instances of one series during a transfer. addInstance records each SOP instance
 * under its UID, keeps the order of first arrival and tells the handler's StoreInfoListeners;
 * removeFailedInstance takes a failed one out again. All mutable state is guarded by the shared
 * StoreInfoHandler monitor, the same lock StoreStudyInfo uses. The getters hand out copies, so
 * callers can iterate while stores go on.
 */
package com.melvitro.notification.archive.store;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * One series of a {@link StoreStudyInfo}: the data set of its first instance, the folder of its
 * files and its instances in the order they came.
 */
public class StoreSeriesInfo {

	private final StoreInfoHandler handler;
	private final File path;
	private final String serUid;
	private final Dataset ds;
	/**
	 * Order of first arrival; a UID appears once even if the instance is stored again.
	 */
	private final ArrayList<String> listInst = new ArrayList<String>();
	/**
	 * Latest info per UID; a repeat replaces the entry but keeps its list position.
	 */
	private final HashMap<String, StoreInstanceInfo> mapInst = new HashMap<String, StoreInstanceInfo>();
	private String fileLocationHolderId;

	StoreSeriesInfo(StoreInfoHandler handler, File path, String serUid, Dataset ds) {
		this.handler = handler;
		this.path = path;
		this.serUid = serUid;
		this.ds = ds;
	}

	public Dataset getDs() {
		return ds;
	}

	public String getSerUid() {
		return serUid;
	}

	/** folder of the series files (for a forward: the folder or file given at creation) */
	public File getPath() {
		// A series created with a single file gets that file's parent folder; a folder or null is
		// returned unchanged.
		return path != null && path.isFile() ? path.getParentFile() : path;
	}

	public ArrayList<String> getListInst() {
		synchronized (handler) {
			return new ArrayList<String>(listInst);
		}
	}

	public HashMap<String, StoreInstanceInfo> getMapInst() {
		synchronized (handler) {
			return new HashMap<String, StoreInstanceInfo>(mapInst);
		}
	}

	public void setFileLocationHolderId(String id) {
		this.fileLocationHolderId = id;
	}

	public String getFileLocationHolderId() {
		return fileLocationHolderId;
	}

	/** Adds an instance sent in streamTime ms with a file of fileLen bytes. */
	public void addInstance(Dataset ds, long streamTime, long fileLen) {
		// The file length is recorded both as pixel data length and as file length.
		addInstance(ds, streamTime, fileLen, fileLen);
	}

	/** Adds an instance received in streamTime ms (pixel data pixDataLen, file fileLen bytes). */
	public void addInstance(Dataset ds, long streamTime, long pixDataLen, long fileLen) {
		String iuid = ds.getString(Tags.SOPInstanceUID);
		synchronized (handler) {
			// Only the first arrival appends to the list. Example: stores A, B, A give the list
			// [A, B], with A's map entry taken from the second store.
			if (!mapInst.containsKey(iuid))
				listInst.add(iuid);
			mapInst.put(iuid, new StoreInstanceInfo(iuid, ds.getString(Tags.SOPClassUID), streamTime,
					Math.max(pixDataLen, 0), fileLen));
		}
		// Touching and notifying happen after this method's lock is released, so listeners are not
		// called while holding the handler monitor here.
		handler.updateTouched();
		for (StoreInfoListener l : handler.getListener())
			l.addInstance(ds);
	}

	/** Forgets an instance whose store failed. */
	public void removeFailedInstance(String iuid, ArchiveLogMessage log) {
		synchronized (handler) {
			listInst.remove(iuid);
			// Logged only when the UID was known; an unknown UID changes nothing.
			if (mapInst.remove(iuid) != null && log != null)
				log.addFine("StoreSeriesInfo removed failed instance " + iuid);
		}
	}
}
