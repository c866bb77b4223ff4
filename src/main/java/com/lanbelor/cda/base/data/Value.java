/*
 * Holds an observation value as a type string, a ConceptDescriptor for the value and an optional
 * ConceptDescriptor for the unit. The string constructors wrap their text in one-argument
 * ConceptDescriptors. getText and hasValue read the text back out, trying the code first and the
 * code system second.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * The value of an observation with its data type (CD, CO, ST, ED, TS, BL, PQ, NM ...): a coded value,
 * or a text or number (held as the code of a ConceptDescriptor), and for quantities the unit (held
 * as the code of a ConceptDescriptor).
 */
public class Value implements Serializable
{
	private static final long serialVersionUID = -2839562245905412209L;

	private String strType;
	private ConceptDescriptor objValue;
	private ConceptDescriptor objUnit;

	public Value()
	{
	}

	public Value(String strType, ConceptDescriptor objValue)
	{
		this.strType = strType;
		this.objValue = objValue;
	}

	public Value(String strType, String strValue)
	{
		this(strType, new ConceptDescriptor(strValue));
	}

	/**
	 * A null unit leaves objUnit null rather than a descriptor wrapping null, so a null getUnit
	 * means there is no unit.
	 */
	public Value(String strType, String strValue, String strUnit)
	{
		this(strType, new ConceptDescriptor(strValue));
		this.objUnit = strUnit == null ? null : new ConceptDescriptor(strUnit);
	}

	public String getType() { return strType; }
	public void setType(String strType) { this.strType = strType; }
	public ConceptDescriptor getValue() { return objValue; }
	public void setValue(ConceptDescriptor objValue) { this.objValue = objValue; }
	public ConceptDescriptor getUnit() { return objUnit; }
	public void setUnit(ConceptDescriptor objUnit) { this.objUnit = objUnit; }

	/**
	 * @return the text of a text value: the code, or (for a value kept as code system, see
	 *         CDRExtractorHandler's ST values) the code system; null if none
	 */
	public String getText()
	{
		if (objValue == null)
			return null;
		// A non-empty code wins. A null or empty code falls through to the code system, so code ""
		// with code system "x" yields "x", and a null code system then yields null.
		if (objValue.getCode() != null && objValue.getCode().length() > 0)
			return objValue.getCode();
		return objValue.getCodeSystem();
	}

	/**
	 * @return true if there is a value with code or text
	 */
	public boolean hasValue()
	{
		// Null text and empty text both count as no value, so a Value built from "" reports false.
		String t = getText();
		return t != null && t.length() > 0;
	}

	@Override
	public String toString()
	{
		return "Value [Type=" + strType + ", Value=" + objValue + ", Unit=" + objUnit + "]";
	}
}
