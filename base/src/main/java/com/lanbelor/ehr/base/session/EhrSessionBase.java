/*
 * Holds a session's user, its lazily created plug-ins and the servlet executers registered per
 * action. It also tracks the last access time that drives expiry. Each map has its own lock, so
 * creating a plug-in does not block executer lookups. destroy takes the plug-ins out under the
 * lock and tells them outside it, then clears the executers and only then marks the session
 * destroyed. Subclasses supply the id and add whatever else they need.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.EhrBasePluginRegistry;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session of the EHR base: its user, its plug-ins (each created on first request of its name,
 * through the creator configured for it, see {@link EhrBasePluginRegistry}) and the servlet
 * executers the plug-ins registered for the loader servlet's actions. A session expires when it has
 * not been used for its maximum inactive interval.
 */
public abstract class EhrSessionBase
{
	/** default maximum inactive interval: 30 minutes */
	public static final int DEFAULT_MAX_INACTIVE_SEC = 30 * 60;

	private final String sessionId;
	/**
	 * Starts as a fresh EhrUser so getUsr is non-null before login; setUsr can still store null.
	 */
	private EhrBaseUser usr = new EhrUser();
	/**
	 * Insertion order is kept, so destroy tells the plug-ins in the order they were first created.
	 */
	private final Map<String, EhrBasePlugin<?>> plugins = new LinkedHashMap<String, EhrBasePlugin<?>>();
	private final Map<String, EhrBasePluginServletExecuter> servletExecuters = new HashMap<String, EhrBasePluginServletExecuter>();
	/**
	 * Volatile, because request threads write it through touch while the monitor thread reads it
	 * in isExpired.
	 */
	private volatile long lastAccess = System.currentTimeMillis();
	private volatile int maxInactiveSec = DEFAULT_MAX_INACTIVE_SEC;
	private volatile boolean destroyed = false;

	protected EhrSessionBase(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * @return the user of the session; an empty user until the login
	 */
	public EhrBaseUser getUsr()
	{
		return usr;
	}

	public void setUsr(EhrBaseUser usr)
	{
		this.usr = usr;
	}

	/**
	 * @return the plug-in of that name (cast it to its access interface)
	 */
	public EhrBasePluginAccess getPluginAccess(String pluginName) throws EhrException
	{
		return getPluginAccess(pluginName, null);
	}

	/**
	 * @return the plug-in of that name, created for this session on first request
	 */
	public EhrBasePluginAccess getPluginAccess(String pluginName, Transaction t) throws EhrException
	{
		// Every plug-in lookup counts as use of the session, whether or not it creates a plug-in.
		touch();
		// Holding the map lock across check and create makes sure that two threads asking for the
		// same name get one plug-in, not two.
		synchronized (plugins)
		{
			EhrBasePlugin<?> p = plugins.get(pluginName);
			if (p == null)
			{
				// The creator runs while the lock is held; since Java monitors are reentrant, a
				// creator that calls getPluginAccess on this session from the same thread does not
				// deadlock.
				p = EhrBasePluginRegistry.getCreator(pluginName).create(this);
				plugins.put(pluginName, p);
				if (t != null)
					t.addFine("EhrSessionBase.getPluginAccess: created " + p + " for session " + sessionId);
			}
			return p;
		}
	}

	/**
	 * Registers the executer of the loader servlet's requests with "Act=action"; a later one for
	 * the same action replaces it.
	 */
	public void addServletExecuter(String action, EhrBasePluginServletExecuter executer)
	{
		synchronized (servletExecuters)
		{
			servletExecuters.put(action, executer);
		}
	}

	/**
	 * @return the executer registered for the action, null if none
	 */
	public EhrBasePluginServletExecuter getServletExecuter(String action)
	{
		synchronized (servletExecuters)
		{
			return servletExecuters.get(action);
		}
	}

	/**
	 * Marks the session as used now.
	 */
	public void touch()
	{
		lastAccess = System.currentTimeMillis();
	}

	public long getLastAccess()
	{
		return lastAccess;
	}

	public int getMaxInactiveInterval()
	{
		return maxInactiveSec;
	}

	/**
	 * @param sec seconds without use after which the session expires; 0 or less: never
	 */
	public void setMaxInactiveInterval(int sec)
	{
		this.maxInactiveSec = sec;
	}

	/**
	 * @return true once the session is destroyed or was not used for its maximum inactive interval
	 */
	public boolean isExpired()
	{
		if (destroyed)
			return true;
		// The seconds are multiplied as a long to avoid int overflow. With 1800 s, the session
		// expires once more than 1800000 ms pass without touch.
		return maxInactiveSec > 0 && System.currentTimeMillis() - lastAccess > maxInactiveSec * 1000L;
	}

	/**
	 * Ends the session: its plug-ins are told ({@link EhrBasePlugin#destroy(Transaction)}) and
	 * dropped.
	 */
	public void destroy(Transaction t)
	{
		List<EhrBasePlugin<?>> list;
		synchronized (plugins)
		{
			// Copying and clearing under the lock, then destroying outside it, means a plug-in's
			// destroy that calls back into this session cannot deadlock and finds the map empty.
			list = new ArrayList<EhrBasePlugin<?>>(plugins.values());
			plugins.clear();
		}
		for (EhrBasePlugin<?> p : list)
		{
			try
			{
				// Each plug-in is destroyed in its own try block, so one failure does not stop the
				// others. With a null transaction the failure is not recorded.
				p.destroy(t);
			}
			catch (Exception e)
			{
				if (t != null)
					t.addWarn("EhrSessionBase.destroy: " + p + " of session " + sessionId, e);
			}
		}
		synchronized (servletExecuters)
		{
			servletExecuters.clear();
		}
		// Set last, so isExpired reports true only after plug-ins and executers are gone.
		destroyed = true;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + sessionId + ", " + usr + "]";
	}
}
