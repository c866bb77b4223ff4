/*
 * Process-wide singleton holding data store objects per area, in concurrent in-memory maps and,
 * when the behavior asks for it, as Java-serialized files. Writes, removals and area drops are
 * synchronized on the instance, while reads, lists and contains checks are not. Area and id are
 * URL-encoded into the folder and file names, so any string maps to a single file name and list
 * decodes it back.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.configuration.jboss.JBossConfigDir;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects of the data store of this process, by area and id: in memory and, for objects stored
 * with {@link SDSFsBehavior#FILESYSTEM}, serialized in the data store folder
 * (<code>&lt;folder&gt;/&lt;area&gt;/&lt;id&gt;.sds</code>, names URL-encoded). The folder is the system
 * property {@value #DIR_PROPERTY}, else <code>&lt;configdir&gt;/datastore</code>, else
 * <code>&lt;java.io.tmpdir&gt;/ehr-datastore</code>.
 */
public class SDSStore
{
	public static final String DIR_PROPERTY = "com.lanbelor.ehr.datastore.dir";
	private static final String EXT = ".sds";

	private static final SDSStore instance = new SDSStore();

	/**
	 * Maps each area to its own id-to-object map, created lazily by mem.
	 */
	private final Map<SDSArea, Map<String, Object>> memory = new ConcurrentHashMap<SDSArea, Map<String, Object>>();

	public static SDSStore instance()
	{
		return instance;
	}

	/**
	 * @return the data store folder
	 */
	public static File getStoreDir()
	{
		// A blank property is ignored, so the configuration folder and then the temp folder are
		// tried.
		String d = System.getProperty(DIR_PROPERTY);
		if (d != null && d.trim().length() > 0)
			return new File(d.trim());
		File cfg = JBossConfigDir.getJBossConfigDir();
		if (cfg != null)
			return new File(cfg, "datastore");
		return new File(System.getProperty("java.io.tmpdir"), "ehr-datastore");
	}

	private Map<String, Object> mem(SDSArea area)
	{
		// A lock-free lookup serves the common case; the check is repeated under the lock so two
		// threads cannot install two maps for one area.
		Map<String, Object> m = memory.get(area);
		if (m == null)
		{
			synchronized (memory)
			{
				m = memory.get(area);
				if (m == null)
				{
					m = new ConcurrentHashMap<String, Object>();
					memory.put(area, m);
				}
			}
		}
		return m;
	}

	private static File areaDir(SDSArea area) throws IOException
	{
		// UTF-8 URL encoding makes the area name a single path segment, e.g. "a/b" becomes
		// "a%2Fb".
		return new File(getStoreDir(), URLEncoder.encode(area.getAreaName(), "UTF-8"));
	}

	private static File file(SDSArea area, String id) throws IOException
	{
		return new File(areaDir(area), URLEncoder.encode(id, "UTF-8") + EXT);
	}

	public synchronized void store(SDSArea area, String id, Object obj, SDSFsBehavior b) throws IOException
	{
		File f = file(area, id);
		// Serializing to a .tmp file first and then renaming means a failed write leaves the
		// previous file in place.
		if (b.isFileSystem())
		{
			f.getParentFile().mkdirs();
			File tmp = new File(f.getPath() + ".tmp");
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			try
			{
				out.writeObject(obj);
			}
			finally
			{
				out.close();
			}
			// The old file is deleted before the rename, since renameTo may fail when the target
			// exists.
			if (f.exists() && !f.delete())
				throw new IOException("unable to replace " + f);
			if (!tmp.renameTo(f))
				throw new IOException("unable to write " + f);
		}
		else if (f.exists())
			f.delete();
		// Memory is updated after the file step, so if serialization throws, the in-memory copy is
		// left unchanged.
		if (b.isMemory())
			mem(area).put(id, obj);
		else
			mem(area).remove(id);
	}

	public boolean contains(SDSArea area, String id)
	{
		try
		{
			// The IOException can only come from building the file name, in which case nothing was
			// ever stored.
			return mem(area).containsKey(id) || file(area, id).exists();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * @return the object, null if nothing is stored under the id
	 */
	public Object read(SDSArea area, String id) throws IOException, ClassNotFoundException
	{
		if (id == null)
			return null;
		// Memory wins over disk; a file-only object is deserialized again on every read and is not
		// cached.
		Object o = mem(area).get(id);
		if (o != null)
			return o;
		File f = file(area, id);
		if (!f.exists())
			return null;
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	public synchronized boolean remove(SDSArea area, String id)
	{
		if (id == null)
			return false;
		boolean removed = mem(area).remove(id) != null;
		try
		{
			File f = file(area, id);
			if (f.exists())
				removed = f.delete() || removed;
		}
		catch (IOException e)
		{
			// an id that cannot be a file name was never written
		}
		return removed;
	}

	/**
	 * @return the ids stored in the area
	 */
	public Set<String> list(SDSArea area)
	{
		// Copies the key set, so the result is the union with disk ids and later changes to the
		// store do not show in it.
		Set<String> ids = new HashSet<String>(mem(area).keySet());
		try
		{
			File[] files = areaDir(area).listFiles();
			if (files != null)
				for (File f : files)
					if (f.getName().endsWith(EXT))
						ids.add(URLDecoder.decode(f.getName().substring(0, f.getName().length() - EXT.length()), "UTF-8"));
		}
		catch (IOException e)
		{
			// nothing on the file system
		}
		return ids;
	}

	/**
	 * Drops everything of the area, in memory and on the file system.
	 */
	public synchronized void dropArea(SDSArea area)
	{
		// The whole memory map of the area is discarded, not just emptied.
		memory.remove(area);
		try
		{
			File d = areaDir(area);
			if (d.exists())
				FileSystemUtil.deleteDir(d);
		}
		catch (IOException e)
		{
			// nothing on the file system
		}
	}
}
