/*
 * Logging contract for the DTO layer: one message method per level, plus guards that callers check
 * before building costly messages, as DTOBaseHandle.log does with shouldLogFine.
 */
package com.melvitro.dto.base;

import java.util.logging.Level;

/**
 * Log output used by the DTO layer and by the code working with it (forward handlers, Netty
 * handlers ...). ArchiveLogMessage is the usual implementation, Log4jOutputListener writes to a
 * log4j Logger.
 */
public interface DtoOutputListner
{
	public void info(String msg);

	public void fine(String msg);

	public void finest(String msg);

	public void warn(String msg);

	public void warn(String msg, Throwable t);

	public void error(String msg);

	public void error(String msg, Throwable t);

	public boolean shouldLog(Level level);

	public boolean shouldLogFine();

	public boolean shouldLogFinest();
}
