/*
 * Adapts DtoOutputListner to a log4j Logger given at construction: every message call is passed
 * straight to it, and the guards ask the logger whether the matching log4j level is enabled.
 */
package com.melvitro.dto.base;

import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * DtoOutputListner writing to a log4j Logger: info/warn/error map to the log4j levels of the same
 * name, fine to DEBUG and finest to TRACE.
 */
public class Log4jOutputListener implements DtoOutputListner
{
	private Logger logger;

	public Log4jOutputListener(Logger logger)
	{
		this.logger = logger;
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void fine(String msg)
	{
		logger.debug(msg);
	}

	public void finest(String msg)
	{
		logger.trace(msg);
	}

	public void warn(String msg)
	{
		logger.warn(msg);
	}

	public void warn(String msg, Throwable t)
	{
		logger.warn(msg, t);
	}

	public void error(String msg)
	{
		logger.error(msg);
	}

	public void error(String msg, Throwable t)
	{
		logger.error(msg, t);
	}

	/** java.util.logging levels: SEVERE/WARNING/INFO as such, CONFIG and FINE as debug, finer ones as trace */
	public boolean shouldLog(Level level)
	{
		// Compared by numeric level value: SEVERE 1000 and WARNING 900 check ERROR and WARN, INFO
		// 800 checks info, CONFIG 700 and FINE 500 fall into the debug branch, and FINER 400 or
		// FINEST 300 reach trace.
		int v = level.intValue();
		if (v >= Level.SEVERE.intValue())
			return logger.isEnabledFor(org.apache.log4j.Level.ERROR);
		if (v >= Level.WARNING.intValue())
			return logger.isEnabledFor(org.apache.log4j.Level.WARN);
		if (v >= Level.INFO.intValue())
			return logger.isInfoEnabled();
		if (v >= Level.FINE.intValue())
			return logger.isDebugEnabled();
		return logger.isTraceEnabled();
	}

	public boolean shouldLogFine()
	{
		return logger.isDebugEnabled();
	}

	public boolean shouldLogFinest()
	{
		return logger.isTraceEnabled();
	}
}
