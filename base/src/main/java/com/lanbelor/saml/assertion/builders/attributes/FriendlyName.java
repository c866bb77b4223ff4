/*
 * Wraps the FriendlyName string of a SAML attribute; toString returns that string itself, even
 * when it is null.
 */
package com.lanbelor.saml.assertion.builders.attributes;

/** The FriendlyName of a SAML attribute. */
public class FriendlyName
{
	private final String friendlyName;

	public FriendlyName(String friendlyName)
	{
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName()
	{
		return friendlyName;
	}

	@Override
	public String toString()
	{
		return friendlyName;
	}
}
