/*
 * Keeps one process-wide application, created lazily under the class lock and started before it is
 * returned. It maps session ids to sessions and holds listeners in concurrent collections, so
 * requests and the monitor thread can add, look up and remove sessions without outside locking.
 * Sessions are destroyed either singly, in the expiry sweep or all together in destroy. Each of
 * these paths removes a session from the map before destroying it, so no path destroys the same
 * session twice. Every lifecycle step writes its own transaction log under DEVICE.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.common.codemap.EhrCodeMapper;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.plugin.EhrBasePluginRegistry;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The EHR application of this process (one at a time): it holds the sessions by id and the
 * application listeners. When it is created, the plug-in configurations are read anew (on the
 * creation of each plug-in) and each configured plug-in's creator is told that the application has
 * started; {@link #destroy()} ends all sessions and lets
 * {@link #getInstance(String, String, String)} create a new application.
 */
public class EhrApplication
{
	/** the device the EHR base logs for */
	public static final String DEVICE = "EhrBase";

	public static final String DEFAULT_APPLICATION_NAME = "SpiritEhrPortal";
	public static final String DEFAULT_APPLICATION_ID = "EHR_PORTAL";

	/**
	 * Read and written only under the EhrApplication.class lock (the synchronized static methods
	 * and the block in destroy).
	 */
	private static EhrApplication instance = null;

	private final String applicationName;
	private final String organisationDN;
	private final String applicationId;
	/**
	 * ConcurrentHashMap rejects null keys, which is why the lookups below test sessionId for null
	 * first.
	 */
	private final Map<String, EhrSessionBase> sessions = new ConcurrentHashMap<String, EhrSessionBase>();
	/**
	 * Copy-on-write: the loops in reloadApplicationCfgs and destroy run over a snapshot, so a
	 * listener may remove itself during a callback.
	 */
	private final List<EhrApplicationListener> listeners = new CopyOnWriteArrayList<EhrApplicationListener>();

	private EhrApplication(String applicationName, String organisationDN, String applicationId)
	{
		this.applicationName = applicationName;
		this.organisationDN = organisationDN;
		this.applicationId = applicationId;
	}

	/**
	 * @param applicationName e.g. "SpiritEhrPortal"
	 * @param organisationDN the organization whose plug-in configurations are read; empty for the
	 *            base DN of the configuration directory
	 * @param applicationId e.g. "EHR_PORTAL"
	 * @return the application; created (and its plug-in creators told) if there is none, else the
	 *         existing one
	 */
	public static synchronized EhrApplication getInstance(String applicationName, String organisationDN, String applicationId)
	{
		// Only the first call's arguments count; a later call with other names still gets the
		// existing application until destroy releases it.
		if (instance == null)
		{
			instance = new EhrApplication(applicationName, organisationDN, applicationId);
			// start runs while the class lock is held, so a concurrent caller waits until every
			// plug-in creator has been told.
			instance.start();
		}
		return instance;
	}

	/**
	 * @return the application, created with the default names if there is none
	 */
	public static synchronized EhrApplication getInstance()
	{
		// Re-enters the same class lock through the three-argument overload, which Java monitors
		// allow.
		return getInstance(DEFAULT_APPLICATION_NAME, "", DEFAULT_APPLICATION_ID);
	}

	/**
	 * @return the application, null if none is running
	 */
	public static synchronized EhrApplication getNullAbleInstance()
	{
		return instance;
	}

	/**
	 * @return a new transaction of the EHR base
	 */
	public static Transaction createTransaction(String subject)
	{
		return new Transaction(new Action(DEVICE), subject, DEVICE);
	}

	private void start()
	{
		Transaction t = createTransaction("start " + applicationName);
		// Reset before the creators are told, so that a creator reading configuration during
		// appStarted sees the current files.
		EhrConfigBase.resetConfigurationManager();
		try
		{
			for (String name : EhrBasePluginRegistry.getPluginNames())
			{
				// Each plug-in has its own try block, so one failing creator, even with an Error,
				// does not keep the rest from being told.
				try
				{
					EhrBasePluginRegistry.getCreator(name).appStarted(t);
					t.addInfo("EhrApplication.start: " + name + " told");
				}
				catch (Throwable e)
				{
					t.addError("EhrApplication.start: " + name + " failed on application start", e);
				}
			}
		}
		finally
		{
			// Written in finally so that the start log is kept even if looking up the plug-in
			// names throws.
			t.log();
		}
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getOrganisationDN()
	{
		return organisationDN;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	/**
	 * @return the session of that id (expired or not), null if there is none
	 */
	public EhrSessionBase getEhrSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	/**
	 * Adds the session; one with the same id is destroyed and replaced.
	 */
	public void addEhrSession(EhrSessionBase session)
	{
		// put returns the previous mapping, so the lookup and the replacement happen in one atomic
		// step.
		EhrSessionBase old = sessions.put(session.getSessionId(), session);
		// The identity check keeps a second add of the same object from destroying the session
		// that was just stored.
		if (old != null && old != session)
		{
			Transaction t = createTransaction("replace session " + session.getSessionId());
			old.destroy(t);
			t.log();
		}
	}

	/**
	 * @return a new session with the user of the parent, added to the application
	 */
	public EhrAsyncSession createEhrAsyncSession(EhrSessionBase parent)
	{
		EhrAsyncSession s = new EhrAsyncSession(parent);
		// Stored without the replacement check of addEhrSession; the random UUID in the id keeps
		// it from meeting an existing key.
		sessions.put(s.getSessionId(), s);
		return s;
	}

	/**
	 * Removes and destroys the session of that id, if there is one.
	 */
	public void destroyEhrSession(String sessionId)
	{
		EhrSessionBase s = sessionId == null ? null : sessions.remove(sessionId);
		if (s != null)
		{
			Transaction t = createTransaction("destroy session " + sessionId);
			s.destroy(t);
			t.log();
		}
	}

	/**
	 * @return the ids of the sessions
	 */
	public List<String> getSessionIds()
	{
		// A copy, so callers can iterate it while sessions are added or removed.
		return new ArrayList<String>(sessions.keySet());
	}

	/**
	 * Destroys the expired sessions.
	 *
	 * @return how many
	 */
	public int removeExpiredSessions(Transaction t)
	{
		int n = 0;
		// Iterates a snapshot of the sessions, so it can remove entries from the live map during
		// the loop.
		for (EhrSessionBase s : new ArrayList<EhrSessionBase>(sessions.values()))
		{
			// The two-argument remove succeeds only while the id still maps to this very object. A
			// session replaced meanwhile, or already removed by destroyEhrSession, is therefore
			// not destroyed a second time here.
			if (s.isExpired() && sessions.remove(s.getSessionId(), s))
			{
				s.destroy(t);
				t.addInfo("EhrApplication.removeExpiredSessions: session " + s.getSessionId() + " expired");
				n++;
			}
		}
		return n;
	}

	public void addApplicationListener(EhrApplicationListener l)
	{
		listeners.add(l);
	}

	public void removeApplicationListener(EhrApplicationListener l)
	{
		listeners.remove(l);
	}

	/**
	 * Reads the configurations again: the plug-in configurations (on the next creation of a
	 * plug-in) and the EHR code maps; then the listeners are told.
	 */
	public void reloadApplicationCfgs(Transaction t)
	{
		EhrConfigBase.resetConfigurationManager();
		EhrCodeMapper.instance().reloadCM();
		for (EhrApplicationListener l : listeners)
		{
			try
			{
				// Exceptions from each listener are caught and logged, so the remaining listeners
				// still run after the code maps are reloaded.
				l.afterReloadApplCfgs(EhrCodeMapper.instance(), t);
			}
			catch (Exception e)
			{
				t.addError("EhrApplication.reloadApplicationCfgs: listener " + l + " failed", e);
			}
		}
	}

	/**
	 * Ends the application: listeners are told before and after, all sessions are destroyed; a
	 * later getInstance creates a new application.
	 */
	public void destroy()
	{
		Transaction t = createTransaction("destroy " + applicationName);
		try
		{
			// Listener exceptions are not caught here. One thrown at this point skips the rest of
			// the try block and leaves the sessions in the map, but the finally block still
			// releases the singleton and writes the log.
			for (EhrApplicationListener l : listeners)
				l.beforeDestroy(t);
			for (String id : getSessionIds())
			{
				EhrSessionBase s = sessions.remove(id);
				if (s != null)
					s.destroy(t);
			}
			for (EhrApplicationListener l : listeners)
				l.afterDestroy(t);
			listeners.clear();
		}
		finally
		{
			synchronized (EhrApplication.class)
			{
				// The identity check stops an older application being destroyed late from clearing
				// a newer instance that getInstance has already created.
				if (instance == this)
					instance = null;
			}
			t.log();
		}
	}

	@Override
	public String toString()
	{
		return "EhrApplication[" + applicationName + ", " + applicationId + ", " + sessions.size() + " sessions]";
	}
}
