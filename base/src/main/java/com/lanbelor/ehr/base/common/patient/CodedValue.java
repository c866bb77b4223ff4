/*
 * Pairs a code with its code system as a serialisable value; either part may be null.
 */
package com.lanbelor.ehr.base.common.patient;

import java.io.Serializable;

/**
 * A code with its code system (e.g. the query error code of a patient query).
 */
public class CodedValue implements Serializable
{
	private static final long serialVersionUID = 63055347052521718L;

	private String code;
	private String codeSystem;

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getCodeSystem()
	{
		return this.codeSystem;
	}

	public void setCodeSystem(String codeSystem)
	{
		this.codeSystem = codeSystem;
	}

	/**
	 * Leaves both fields null, to be filled through the setters.
	 */
	public CodedValue()
	{
	}

	/**
	 * Takes the code first, then the code system.
	 */
	public CodedValue(String code, String codeSystem)
	{
		this.code = code;
		this.codeSystem = codeSystem;
	}
	/**
	 * Shows both fields, including null ones.
	 */
	@Override
	public String toString()
	{
		return "CodedValue[" + "code=" + code + ", " + "codeSystem=" + codeSystem + "]";
	}
}
