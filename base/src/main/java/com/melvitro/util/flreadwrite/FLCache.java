package com.melvitro.util.flreadwrite;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The file locations (series folders in store containers) the store associations are writing
 * into, by an id (study, series, location type ...). Each has an {@link FLCacheInstanceWriter}
 * and a cache folder &lt;cache root&gt;/&lt;id&gt; holding a hidden description ".fl" of the
 * location and a marker per instance not yet in the database. The cache root is the folder
 * "FLCacheDir" of the archive code maps' PropFiles (default: FLCache in the configuration
 * folder).
 */
public class FLCache {

	private static final Map<String, FileLocationDto> cache = new HashMap<String, FileLocationDto>();
	private static final String DESCRIPTION = ".fl";

	private FLCache() {
	}

	public static File getCacheRootDir() {
		return ArchiveCodeMapper.instance().getPropDir("FLCacheDir", "FLCache", true);
	}

	/** The cached location of the id (its use count raised), or null. */
	public static FileLocationDto getFileLocation(String id, ArchiveLogMessage log) throws Exception {
		return getFileLocation(id, log, false);
	}

	/**
	 * @param reloadFromDir true: a location not in memory is read back from its cache folder (with
	 *            its instance markers), as the correction after a failure needs
	 */
	public static FileLocationDto getFileLocation(String id, ArchiveLogMessage log, boolean reloadFromDir) throws Exception {
		synchronized (cache) {
			FileLocationDto fl = cache.get(id);
			if (fl != null) {
				FLCacheInstanceWriter.getFLCacheInstanceWriterFor(id).increaseUseCnt();
				return fl;
			}
			if (!reloadFromDir)
				return null;
			File dir = new File(getCacheRootDir(), id);
			File desc = new File(dir, DESCRIPTION);
			if (!desc.exists())
				return null;
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(desc);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			fl = new FileLocationDto();
			for (String k : p.stringPropertyNames()) {
				if (k.startsWith("v."))
					fl.setDtoValueFast(Integer.parseInt(k.substring(2)), fromText(fl, Integer.parseInt(k.substring(2)), p.getProperty(k)));
			}
			fl.resetDtoModified();
			fl.setAssocStoreCalling(p.getProperty("calling"));
			fl.setAssocStoreCalled(p.getProperty("called"));
			fl.setFileLocationTmpHolderID(id);
			FLCacheInstanceWriter w = new FLCacheInstanceWriter(id, dir, fl);
			w.loadMarkers();
			w.increaseUseCnt();
			FLCacheInstanceWriter.register(w);
			cache.put(id, fl);
			log.addInfo("FLCache reloaded file location " + id + " from " + dir);
			return fl;
		}
	}

	/**
	 * Caches the location under the id (its use count 1) and writes its description; if the id is
	 * cached already, that location is returned (its use count raised).
	 */
	public static FileLocationDto addFileLocation(String id, FileLocationDto fl, ArchiveLogMessage log) throws Exception {
		return addFileLocation(id, fl, log, true);
	}

	/**
	 * @param writeDescription false: no description file (the location need not survive a restart)
	 */
	public static FileLocationDto addFileLocation(String id, FileLocationDto fl, ArchiveLogMessage log,
			boolean writeDescription) throws Exception {
		synchronized (cache) {
			FileLocationDto old = cache.get(id);
			if (old != null) {
				FLCacheInstanceWriter.getFLCacheInstanceWriterFor(id).increaseUseCnt();
				return old;
			}
			fl.setFileLocationTmpHolderID(id);
			File dir = new File(getCacheRootDir(), id);
			dir.mkdirs();
			if (writeDescription)
				writeDescription(dir, fl);
			FLCacheInstanceWriter w = new FLCacheInstanceWriter(id, dir, fl);
			w.increaseUseCnt();
			FLCacheInstanceWriter.register(w);
			cache.put(id, fl);
			if (log != null && log.shouldLogFine())
				log.addFine("FLCache added file location " + id);
			return fl;
		}
	}

	/**
	 * Removes the location from the cache (and its cache folder) when nobody uses it and no
	 * instance of it is in work.
	 */
	public static void checkRemoveFLCache(FLCacheInstanceWriter w, FileLocationDto fl, ArchiveLogMessage log) throws Exception {
		if (w == null)
			return;
		synchronized (cache) {
			synchronized (w.getSyncObj()) {
				if (w.getUseCnt() > 0 || !w.getMapInstances().isEmpty())
					return;
				if (cache.get(w.getId()) == fl || fl == null)
					cache.remove(w.getId());
				FLCacheInstanceWriter.unregister(w);
				new File(w.getDir(), DESCRIPTION).delete();
				w.getDir().delete();
				if (log != null && log.shouldLogFine())
					log.addFine("FLCache removed file location " + w.getId());
			}
		}
	}

	private static void writeDescription(File dir, FileLocationDto fl) throws Exception {
		Properties p = new Properties();
		Object[] v = fl.getValues();
		for (int i = 0; i < v.length; i++)
			if (v[i] != null)
				p.setProperty("v." + i, v[i] instanceof java.util.Date ? "D" + ((java.util.Date) v[i]).getTime() : v[i].toString());
		if (fl.getAssocStoreCalling() != null)
			p.setProperty("calling", fl.getAssocStoreCalling());
		if (fl.getAssocStoreCalled() != null)
			p.setProperty("called", fl.getAssocStoreCalled());
		FileOutputStream out = new FileOutputStream(new File(dir, DESCRIPTION));
		try {
			p.store(out, "file location");
		} finally {
			out.close();
		}
	}

	private static Object fromText(FileLocationDto fl, int idx, String s) {
		if (fl.getDtoTableDef().getType(idx) == DtoTableDef.T_DATE && s.startsWith("D") && s.length() > 1 && s.substring(1).matches("-?\\d+"))
			return new java.util.Date(Long.parseLong(s.substring(1)));
		return fl.getDtoTableDef().convert(idx, s);
	}
}
