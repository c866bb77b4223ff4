/*
 * Holds one acknowledgement detail as three free strings with no checks; toString shows all three
 * for logging.
 */
package com.lanbelor.ehr.base.common.patient;

import java.io.Serializable;

/**
 * A detail of the acknowledgement of a patient query: its type (E error, W warning, I information), code and text.
 */
public class AcknowledgementDetail implements Serializable
{
	/**
	 * The value is fixed so that a recompiled class can still read serialised instances whose
	 * fields match.
	 */
	private static final long serialVersionUID = 47130442455067170L;

	/**
	 * Expected to be E, W or I, but any value is accepted.
	 */
	private String typeCode;
	private String code;
	private String text;

	public String getTypeCode()
	{
		return this.typeCode;
	}

	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getText()
	{
		return this.text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return "AcknowledgementDetail[" + "typeCode=" + typeCode + ", " + "code=" + code + ", " + "text=" + text + "]";
	}
}
