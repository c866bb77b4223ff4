/*
 * Eager singleton for the "log" map set, passing null as the second BaseCodeMapper argument like
 * the other plain mappers.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps of the logging (<code>&lt;configdir&gt;/codemaps/log/</code>).
 */
public class LogCodeMapper extends BaseCodeMapper
{
	private static final LogCodeMapper instance = new LogCodeMapper();

	private LogCodeMapper()
	{
		super("log", null);
	}

	public static LogCodeMapper instance()
	{
		return instance;
	}
}
