package com.lanbelor.saml.assertion.builders.attributes;

/**
 * A SAML attribute to issue: name, optional friendly name and name format, and its value(s).
 */
public abstract class Attribute
{
	public abstract Name getName();

	public abstract FriendlyName getFriendlyName();

	public abstract NameFormat getNameFormat();

	public abstract GenericAttributeValue getValue();

	@Override
	public String toString()
	{
		return getName() + "=" + getValue();
	}
}
