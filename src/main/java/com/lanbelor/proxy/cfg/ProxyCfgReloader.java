/*
 * Reloads the proxy configuration by renewing the ProxyDevice instance and reports SUCCESS or
 * FAILED as a ReloadStatus. Each attempt gets its own ArchiveLogMessage under the action
 * RELOAD_CFG, which gathers info and error entries and is written in the finally block whatever
 * the outcome.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import org.apache.log4j.Logger;

/**
 * handles the CFG reload of eldaZo
 * 
 * 
 */
public class ProxyCfgReloader implements CfgReloader
{

	private static final Logger logger = Logger.getLogger(ProxyCfgReloader.class.getName());

	/**
	 * construct new ProxyCfgReloader
	 */
	public ProxyCfgReloader()
	{
		logger.debug("ProxyCfgReloader: INIT");
	}

	/**
	 * renews the ProxyDevice instance
	 */
	public ReloadStatus cfgReload()
	{
		logger.debug("cfgReload: trying to reload Proxy CFG");
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("RELOAD_CFG"), "reload configuration", "EldaZo");
		try
		{
			log.addInfo("start to reload ProxyDevice");
			ProxyDevice.reNewInstance(log);
			log.addInfo("finished reload of ProxyDevice");
			return ReloadStatus.SUCCESS;
		} catch (Throwable e)
		{
			// Throwable rather than Exception is caught, so errors raised while renewing also end
			// as FAILED instead of escaping the reloader.
			log.addError("Error reload ProxyDevice :" + e.getMessage(), e);
			return ReloadStatus.FAILED;
		} finally
		{
			log.log();
		}
	}

	/**
	 * the static name for this component
	 */
	public String getName()
	{
		return "EldaZo";
	}

}
