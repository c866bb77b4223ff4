/*
 * A single shared wrapper: every method prefixes the message with the class and method names and
 * hands it to one log4j logger at the matching level.
 */
package com.lanbelor.ehr.base.tool;

import org.apache.log4j.Logger;

/**
 * Log of the EHR base outside of a transaction (start-up, reloads): one line per call through the
 * log4j logger "EhrBase", "class.method: message".
 */
public class EhrLogTool
{
	private static final EhrLogTool instance = new EhrLogTool();

	private final Logger log = Logger.getLogger("EhrBase");

	public static EhrLogTool getInstance()
	{
		return instance;
	}

	public void info(String cls, String method, String msg)
	{
		log.info(cls + "." + method + ": " + msg);
	}

	public void warn(String cls, String method, String msg)
	{
		log.warn(cls + "." + method + ": " + msg);
	}

	public void error(String cls, String method, String msg, Throwable t)
	{
		log.error(cls + "." + method + ": " + msg, t);
	}

	/**
	 * fine maps to log4j debug, so these lines appear only when the EhrBase logger is enabled for
	 * DEBUG.
	 */
	public void fine(String cls, String method, String msg)
	{
		log.debug(cls + "." + method + ": " + msg);
	}
}
