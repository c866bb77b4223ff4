/*
 * Contract for a component the reload manager can re-read and list under its name.
 */
package com.lanbelor.cfg.reload;

import com.lanbelor.cfg.reload.define.ReloadStatus;

/**
 * A component that re-reads its configuration when told to; registered with the
 * {@link CfgReloadManager}.
 */
public interface CfgReloader
{
	/**
	 * Re-reads the configuration and renews what depends on it.
	 */
	ReloadStatus cfgReload();

	/**
	 * @return the component's name, under which it is registered
	 */
	String getName();

	/**
	 * @return true if {@link #cfgReload()} succeeded
	 */
	default boolean reloadConfiguration()
	{
		// Only SUCCESS gives true; FAILED or null gives false.
		return cfgReload() == ReloadStatus.SUCCESS;
	}
}
