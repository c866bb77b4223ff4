/*
 * Immutable pair of a signature reference URI and the element path it resolved to, filled by
 * SoapSecurity.verifySecurityHeader; xpath is null when the URI did not resolve to an element.
 */
package com.lanbelor.security.soap;

/**
 * One reference of a verified signature: the reference URI (e.g. "#TS-1", pointing at a wsu:Id)
 * and an XPath of the element it points at.
 */
public class DataRefContainer
{
	private final String wsuId;
	private final String xpath;

	public DataRefContainer(String wsuId, String xpath)
	{
		this.wsuId = wsuId;
		this.xpath = xpath;
	}

	/**
	 * @return the reference URI as written in the signature, with the leading "#"
	 */
	public String getWsuId()
	{
		return wsuId;
	}

	public String getXpath()
	{
		return xpath;
	}

	@Override
	public String toString()
	{
		return wsuId + " -> " + xpath;
	}
}
