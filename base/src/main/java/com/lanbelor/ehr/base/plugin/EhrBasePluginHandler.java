/*
 * Gives a handler access to its plug-in, session and configuration once the plug-in has bound it.
 * Before binding, all three are null.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.session.EhrSessionBase;

/**
 * Base of the handlers of a plug-in, which do its work through executers
 * ({@link SHandlerExecRspRq}, {@link SHandlerExecRqUsrObj}). The plug-in creates a handler on first
 * use of its name (see {@link EhrBasePluginRegistry}) and hands it its session and configuration.
 *
 * @param <C> the configuration of the plug-in
 */
public abstract class EhrBasePluginHandler<C extends EhrConfigBase>
{
	private EhrBasePlugin<C> plugin = null;

	/**
	 * @return the name the handler is registered under
	 */
	protected abstract String getHandlerName();

	/**
	 * Package-private: only EhrBasePlugin.getHandler binds a handler, right after the registry
	 * creates it.
	 */
	void init(EhrBasePlugin<C> plugin)
	{
		this.plugin = plugin;
	}

	public EhrBasePlugin<C> getPlugin()
	{
		return plugin;
	}

	public EhrSessionBase getSession()
	{
		// Null until init has run, so executers check the session before touching it.
		return plugin == null ? null : plugin.getSession();
	}

	public C getCfg()
	{
		return plugin == null ? null : plugin.getCfg();
	}

	/**
	 * Executers in this package use it to prefix operation names in logs, for example
	 * "ReportHandler.load".
	 */
	String handlerName()
	{
		return getHandlerName();
	}
}
