/*
 * Wraps the Name string of a SAML attribute; toString returns that string unchanged.
 */
package com.lanbelor.saml.assertion.builders.attributes;

/** The Name of a SAML attribute. */
public class Name
{
	private final String name;

	public Name(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
