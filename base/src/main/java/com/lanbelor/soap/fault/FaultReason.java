/*
 * Holds one language/text pair that Fault writes as an env:Text element. A null text there becomes
 * an empty string.
 */
package com.lanbelor.soap.fault;

/**
 * A SOAP 1.2 fault reason text in one language.
 */
public class FaultReason
{
	private final String lang;
	private final String text;

	/**
	 * @param lang the xml:lang of the text, null for "en"
	 * @param text the human readable reason
	 */
	public FaultReason(String lang, String text)
	{
		// The default keeps getLang from ever returning null, so the xml:lang attribute always has
		// a value.
		this.lang = lang == null ? "en" : lang;
		this.text = text;
	}

	public String getLang()
	{
		return lang;
	}

	public String getText()
	{
		return text;
	}
}
