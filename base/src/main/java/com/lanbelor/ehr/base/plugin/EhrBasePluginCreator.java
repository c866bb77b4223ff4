/*
 * Wraps a plug-in creator's hooks in final methods: create checks the result and turns every
 * failure into an EhrException with code PLUGIN_NOT_FOUND, and appStarted passes the start notice
 * on unchanged.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Creates the instances of one plug-in. The EHR base keeps one creator per configured plug-in name
 * (see {@link EhrBasePluginRegistry}): it tells it once when the application has started, and asks
 * it for the plug-in of a session when the session first asks for the plug-in.
 */
public abstract class EhrBasePluginCreator
{
	/**
	 * @return a new plug-in for the session
	 */
	protected abstract EhrBasePlugin<?> createPlugin(EhrSessionBase session) throws EhrException, Exception;

	/**
	 * Called once after the application has started; the default does nothing.
	 */
	protected void notifyAppStarted(Transaction t) throws EhrException, Exception
	{
	}

	/**
	 * Creates the plug-in for the session ({@link #createPlugin(EhrSessionBase)}).
	 */
	public final EhrBasePlugin<?> create(EhrSessionBase session) throws EhrException
	{
		try
		{
			EhrBasePlugin<?> p = createPlugin(session);
			// A creator returning null counts as a failure, so callers of create never receive
			// null.
			if (p == null)
				throw new EhrException(EhrExceptionCode.PLUGIN_NOT_FOUND, getClass().getName() + " created no plug-in");
			return p;
		}
		catch (EhrException e)
		{
			// EhrException goes through unchanged so its code and message survive.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, including one from the plug-in's configuration loading, becomes
			// PLUGIN_NOT_FOUND with the cause attached.
			throw new EhrException(EhrExceptionCode.PLUGIN_NOT_FOUND, "unable to create the plug-in of " + getClass().getName() + ": " + e, e);
		}
	}

	/**
	 * Tells the creator that the application has started ({@link #notifyAppStarted(Transaction)}).
	 */
	public final void appStarted(Transaction t) throws Exception
	{
		notifyAppStarted(t);
	}
}
