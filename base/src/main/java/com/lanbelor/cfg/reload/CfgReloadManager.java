/*
 * Keeps one ordered, name-keyed registry of reloadable components and reloads them one after
 * another. Registration and the snapshot are synchronized on the manager, while the reloads run
 * outside the lock.
 */
package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the components to be notified when the configuration was changed. Each component is
 * registered under its name; registering again under the same name replaces the earlier one (a
 * component that re-creates itself on reload registers its new instance).
 */
public class CfgReloadManager
{
	private static final Logger logger = Logger.getLogger(CfgReloadManager.class);
	private static final CfgReloadManager instance = new CfgReloadManager();

	/**
	 * Insertion order sets the reload order; replacing an entry under an existing name keeps its
	 * original position.
	 */
	private final Map<String, CfgReloader> listeners = new LinkedHashMap<String, CfgReloader>();

	public static CfgReloadManager instance()
	{
		return instance;
	}

	public synchronized void addListener(CfgReloader reloader)
	{
		listeners.put(reloader.getName(), reloader);
	}

	/**
	 * Tells every registered component to reload, in the order they were registered.
	 *
	 * @return the outcome per component name
	 */
	public Map<String, ReloadStatus> reloadAll()
	{
		List<CfgReloader> list;
		synchronized (this)
		{
			// Copying under the lock lets components register during a reload without a concurrent
			// modification. Components added that late are not reloaded this round.
			list = new ArrayList<CfgReloader>(listeners.values());
		}
		Map<String, ReloadStatus> result = new LinkedHashMap<String, ReloadStatus>();
		for (CfgReloader r : list)
			result.put(r.getName(), reload(r));
		return result;
	}

	private static ReloadStatus reload(CfgReloader r)
	{
		ReloadStatus status;
		try
		{
			status = r.cfgReload();
		} catch (RuntimeException e)
		{
			logger.error("reload of " + r.getName() + " failed", e);
			status = ReloadStatus.FAILED;
		}
		logger.info("reload of " + r.getName() + ": " + status);
		return status;
	}
}
