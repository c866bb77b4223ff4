/*
 * Carries one loader request's parameter map and answer stream to an executer, and records the
 * content type and file name the executer announces. The servlet subclasses it so that each
 * announcement also lands in the HTTP answer. The parameter map is never null, so parameter
 * lookups work on an empty request too.
 */
package com.lanbelor.ehr.base.loader;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One request of the loader servlet as the servlet executers see it: its parameters and the output
 * stream of the answer. An executer announces content type and file name before it writes
 * ({@link #onSetContentType(String)}, {@link #onSetFileName(String)}); the servlet puts them into
 * the HTTP answer.
 */
public class LoaderData
{
	private final Map<String, String[]> parameters;
	private final OutputStream out;
	private String contentType = null;
	private String fileName = null;

	public LoaderData(Map<String, String[]> parameters, OutputStream out)
	{
		// A null map becomes an empty one, so getParameter and getParameterMap never hand out
		// null.
		this.parameters = parameters == null ? new HashMap<String, String[]>() : parameters;
		this.out = out;
	}

	/**
	 * @return the first value of the parameter, null if it is not given
	 */
	public String getParameter(String name)
	{
		String[] v = parameters.get(name);
		// A name given with no values counts as absent, like a missing name; for "a=1&a=2" the
		// answer is "1".
		return (v == null || v.length == 0) ? null : v[0];
	}

	public Map<String, String[]> getParameterMap()
	{
		return parameters;
	}

	public OutputStream getOutStream()
	{
		return out;
	}

	/**
	 * The loader servlet overrides this hook to set the response header as well, so an executer
	 * must call it before writing to getOutStream.
	 */
	public void onSetContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public void onSetFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getFileName()
	{
		return fileName;
	}
}
