/*
 * Tracks one location's instances in work under syncObj, with a static registry of writers keyed
 * by id under its own lock. startInstanceWrite records "start" with a marker file,
 * endInstanceWrite changes it to "md5:<hex>", and removeOneInstance drops the entry and its marker
 * and renames the file between suffixes, e.g. from FLWriter's ".flush" to "". FLCache raises the
 * use count and checkRemoveFLCache reads it. A failure to write a marker is only logged, so the
 * write goes on with the in-memory state alone.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The instances of one cached file location (see {@link FLCache}) whose files are written but not
 * yet final: for each SOP instance UID its state, kept in memory and as a marker file
 * (&lt;cache dir&gt;/&lt;uid&gt; holding the state) so that a correction after a failure or
 * restart finds them. Counts the associations using the location.
 */
public class FLCacheInstanceWriter {

	/**
	 * One writer per id; register replaces any earlier writer under the same id.
	 */
	private static final Map<String, FLCacheInstanceWriter> writers = new HashMap<String, FLCacheInstanceWriter>();

	private final String id;
	private final File dir;
	private final FileLocationDto fl;
	/**
	 * Guards useCnt, mapInstances and marker writes; FLCache.checkRemoveFLCache takes it after the
	 * cache lock.
	 */
	private final Object syncObj = new Object();
	private final HashMap<String, FlCacheInstance> mapInstances = new HashMap<String, FlCacheInstance>();
	private int useCnt = 0;

	FLCacheInstanceWriter(String id, File dir, FileLocationDto fl) {
		this.id = id;
		this.dir = dir;
		this.fl = fl;
	}

	/** The writer of the cached location id, or null. */
	public static FLCacheInstanceWriter getFLCacheInstanceWriterFor(String id) {
		synchronized (writers) {
			return writers.get(id);
		}
	}

	static void register(FLCacheInstanceWriter w) {
		synchronized (writers) {
			writers.put(w.id, w);
		}
	}

	static void unregister(FLCacheInstanceWriter w) {
		synchronized (writers) {
			if (writers.get(w.id) == w)
				writers.remove(w.id);
		}
	}

	public String getId() {
		return id;
	}

	/** the cache folder of the location */
	public File getDir() {
		return dir;
	}

	public Object getSyncObj() {
		return syncObj;
	}

	/** the instances in work (live map; lock getSyncObj() to change it) */
	public HashMap<String, FlCacheInstance> getMapInstances() {
		// The map is returned live and unguarded.
		return mapInstances;
	}

	public FlCacheInstance getFlCacheInstance(String sopUid) {
		synchronized (syncObj) {
			return mapInstances.get(sopUid);
		}
	}

	public int getUseCnt() {
		synchronized (syncObj) {
			return useCnt;
		}
	}

	public void increaseUseCnt() {
		synchronized (syncObj) {
			useCnt++;
		}
	}

	public void decreaseUseCnt() {
		synchronized (syncObj) {
			// The count stops at zero, so an extra decrease cannot make it negative.
			if (useCnt > 0)
				useCnt--;
		}
	}

	// ------------------------------------------------------------------ instances

	/**
	 * Registers the write of an instance by an association handle (state "start").
	 *
	 * @throws StartWriteInstanceException if another association is writing the instance
	 */
	public void startInstanceWrite(String sopUid, Object assocRef, ArchiveLogMessage log) throws StartWriteInstanceException {
		synchronized (syncObj) {
			FlCacheInstance old = mapInstances.get(sopUid);
			// Conflict arises only for a "start" entry with a different non-null handle, compared
			// by identity; an "md5:" entry, a reloaded entry with a null handle, or one from the
			// same association is overwritten and restarted.
			if (old != null && "start".equals(old.getValue()) && old.getHashRefToAssoc() != null
					&& old.getHashRefToAssoc() != assocRef)
				throw new StartWriteInstanceException("instance " + sopUid + " is being written by another association");
			mapInstances.put(sopUid, new FlCacheInstance("start", assocRef));
			writeMarker(sopUid, "start", log);
		}
	}

	/** The instance's file is complete (".flush"): state "md5:&lt;md5&gt;". */
	public void endInstanceWrite(String sopUid, String md5, ArchiveLogMessage log) {
		synchronized (syncObj) {
			FlCacheInstance inst = mapInstances.get(sopUid);
			if (inst == null) {
				// An end without a start still records the state, with a null handle.
				inst = new FlCacheInstance(null, null);
				mapInstances.put(sopUid, inst);
			}
			// E.g. md5 "ab12" gives the marker content "md5:ab12".
			inst.setValue("md5:" + md5);
			writeMarker(sopUid, inst.getValue(), log);
		}
	}

	/**
	 * Ends the work on an instance: it leaves the map (and its marker file), and its file
	 * &lt;uid&gt;fromSuffix is renamed to &lt;uid&gt;toSuffix ("" is the final name; equal
	 * suffixes leave the file as it is).
	 *
	 * @param expectedValue if not null, the state the instance must have
	 */
	public void removeOneInstance(ArchiveLogMessage log, String sopUid, String flName, String expectedValue,
			String fromSuffix, String toSuffix) throws Exception {
		removeOneInstanceAllowFsDelete(log, sopUid, flName, expectedValue, fromSuffix, toSuffix, false);
	}

	/** As removeOneInstance; toSuffix null with allowFsDelete deletes the file &lt;uid&gt;fromSuffix. */
	public void removeOneInstanceAllowFsDelete(ArchiveLogMessage log, String sopUid, String flName, String expectedValue,
			String fromSuffix, String toSuffix, boolean allowFsDelete) throws Exception {
		synchronized (syncObj) {
			FlCacheInstance inst = mapInstances.get(sopUid);
			// The state check is skipped when the instance is not in the map, and removal goes
			// ahead.
			if (expectedValue != null && inst != null && !expectedValue.equals(inst.getValue()))
				throw new Exception("FLCacheInstanceWriter " + id + ": instance " + sopUid + " has state " + inst.getValue()
						+ ", expected " + expectedValue);
			// The entry and marker go first, so even if the rename below throws, the instance is
			// no longer tracked.
			mapInstances.remove(sopUid);
			new File(dir, sopUid).delete();
			// With a null fromSuffix only the bookkeeping is done.
			if (fl == null || fromSuffix == null)
				return;
			File base = fl.toFile(sopUid);
			// Suffixes are appended to the path from fl.toFile, e.g. "<path>.flush" is renamed to
			// "<path>" when toSuffix is "".
			File from = new File(base.getPath() + fromSuffix);
			if (toSuffix == null) {
				// Without allowFsDelete, a null toSuffix leaves the file alone.
				if (allowFsDelete && from.exists() && !from.delete())
					throw new Exception("FLCacheInstanceWriter: unable to delete " + from);
				return;
			}
			// A missing source file is not an error; there is simply nothing to rename.
			if (toSuffix.equals(fromSuffix) || !from.exists())
				return;
			File to = new File(base.getPath() + toSuffix);
			// An existing target is deleted first, since File.renameTo may fail when the target
			// exists.
			if (to.exists())
				to.delete();
			if (!from.renameTo(to))
				throw new Exception("FLCacheInstanceWriter: unable to rename " + from + " to " + to.getName());
			if (log != null && log.shouldLogFinest())
				log.addFinest("FLCacheInstanceWriter renamed " + from.getName() + " to " + to.getName());
		}
	}

	/** Forgets an instance without touching its file. */
	public void removeOneInstanceOnlyFromMap(ArchiveLogMessage log, String sopUid, String flName) {
		synchronized (syncObj) {
			mapInstances.remove(sopUid);
			new File(dir, sopUid).delete();
		}
	}

	private void writeMarker(String sopUid, String value, ArchiveLogMessage log) {
		try {
			// Recreates the folder in case it was removed.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, sopUid));
			try {
				out.write(value.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if (log != null)
				log.addError("FLCacheInstanceWriter: unable to write marker " + sopUid + " in " + dir, e);
		}
	}

	/** Reads the instance markers of the folder (after a restart). */
	void loadMarkers() {
		// Runs unlocked; FLCache calls it before register, so no other thread can see this writer
		// yet.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Skips hidden files such as the ".fl" description, and subfolders.
			if (f.getName().startsWith(".") || f.isDirectory())
				continue;
			try {
				// trim drops a trailing line break from a hand-edited marker.
				String v = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
				mapInstances.put(f.getName(), new FlCacheInstance(v, null));
			} catch (Exception e) {
				// unreadable marker: left for the correction
			}
		}
	}

	public String toString() {
		// Reads useCnt and the map without the lock.
		return "FLCacheInstanceWriter[" + id + ", useCnt=" + useCnt + ", instances=" + mapInstances.keySet() + "]";
	}
}
