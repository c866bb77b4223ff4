/*
 * Holds a plug-in's configuration, its session and a lazy cache of its handlers. The constructor
 * loads the configuration in a transaction of its own and fails the plug-in's creation if loading
 * fails. getHandler asks the registry for a new handler the first time a name is used, binds it to
 * this plug-in and reuses it afterwards.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plug-in implementations. A plug-in belongs to one session; on creation it reads its
 * configuration (see {@link EhrConfigBase}). Its handlers are created on first use of their names,
 * from the handler classes configured for the plug-in (see {@link EhrBasePluginRegistry}).
 *
 * @param <C> the configuration of the plug-in
 */
public abstract class EhrBasePlugin<C extends EhrConfigBase> implements EhrBasePluginAccess
{
	private final C cfg;
	private final EhrSessionBase session;
	/**
	 * Handlers by name; the map is guarded by its own lock in getHandler.
	 */
	private final Map<String, EhrBasePluginHandler<C>> handlers = new HashMap<String, EhrBasePluginHandler<C>>();

	/**
	 * Reads the configuration of the plug-in (of the organization of the application, see
	 * {@link EhrApplication#getOrganisationDN()}).
	 *
	 * @param cfg the configuration object of the plug-in; null for a plug-in without configuration
	 */
	protected EhrBasePlugin(C cfg, EhrSessionBase session) throws Exception
	{
		this.cfg = cfg;
		this.session = session;
		// A plug-in without configuration creates no transaction and loads nothing.
		if (cfg != null)
		{
			Transaction t = EhrApplication.createTransaction("load configuration " + cfg.getName());
			try
			{
				EhrApplication app = EhrApplication.getNullAbleInstance();
				// Without a running application the configuration is loaded for a null
				// organization DN.
				cfg.loadLdapCfg(app == null ? null : app.getOrganisationDN(), t);
			}
			catch (Exception e)
			{
				t.addError("EhrBasePlugin: unable to load the configuration " + cfg.getName(), e);
				// The exception is rethrown after logging, so the plug-in is never created with a
				// half-loaded configuration; EhrBasePluginCreator.create wraps it.
				throw e;
			}
			finally
			{
				t.log();
			}
		}
	}

	public C getCfg()
	{
		return cfg;
	}

	public EhrSessionBase getSession()
	{
		return session;
	}

	/**
	 * @return the handler of that name, created on first use
	 * @throws EhrException no handler of that name is configured for the plug-in, or it cannot be
	 *             created
	 */
	@SuppressWarnings("unchecked")
	protected EhrBasePluginHandler<C> getHandler(String name) throws EhrException
	{
		// Creation runs inside the lock, so two threads asking for the same name at the same time
		// get one handler, not two.
		synchronized (handlers)
		{
			EhrBasePluginHandler<C> h = handlers.get(name);
			if (h == null)
			{
				// The registry returns a wildcard handler; the cast assumes the configured class
				// fits this plug-in's configuration type.
				h = (EhrBasePluginHandler<C>) EhrBasePluginRegistry.createHandler(getPluginName(), name);
				// Bound before it is cached, so a handler taken from the map always has its
				// plug-in, session and configuration; if creation throws, nothing is cached and
				// the next call tries again.
				h.init(this);
				handlers.put(name, h);
			}
			return h;
		}
	}

	/**
	 * Called when the session ends; the default does nothing.
	 */
	public void destroy(Transaction t)
	{
	}

	@Override
	public String toString()
	{
		return getPluginName() + " " + getPluginVersion() + " (" + getPluginVendor() + ")";
	}
}
