/*
 * Checked exception that carries the registry errors of a failed answer twice: as a list for code
 * that inspects them, and folded into the message text so that a plain getMessage already shows
 * them.
 */
package com.lanbelor.xds.query.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry or repository answered a request with status Failure; the message lists its
 * registry errors.
 */
public class QueryFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final List<String[]> registryErrors;

	public QueryFailedException(String message)
	{
		this(message, null);
	}

	/**
	 * @param registryErrors the errors, each {errorCode, codeContext, severity, location}
	 */
	public QueryFailedException(String message, List<String[]> registryErrors)
	{
		super(message + toText(registryErrors));
		// A null list is replaced by an empty one, so getRegistryErrors never returns null.
		this.registryErrors = registryErrors == null ? new ArrayList<String[]>() : registryErrors;
	}

	public List<String[]> getRegistryErrors()
	{
		return registryErrors;
	}

	private static String toText(List<String[]> errors)
	{
		if (errors == null || errors.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		// Each array needs at least four entries, with code and severity first:
		// {"XDSRegistryError","no patient","Error",null} adds a new line with " XDSRegistryError
		// (Error): no patient" and no location part.
		for (String[] e : errors)
			sb.append("\n ").append(e[0]).append(" (").append(e[2]).append("): ").append(e[1]).append(e[3] == null ? "" : ", location " + e[3]);
		return sb.toString();
	}
}
