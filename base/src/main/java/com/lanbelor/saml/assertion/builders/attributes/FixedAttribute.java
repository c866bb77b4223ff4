/*
 * Holds a SAML attribute's name, friendly name, name format and value exactly as given at
 * construction and returns them unchanged from the Attribute getters; the constructor checks
 * nothing, so any of them may be null.
 */
package com.lanbelor.saml.assertion.builders.attributes;

/**
 * An attribute whose name and value are fixed when it is built.
 */
public class FixedAttribute extends Attribute
{
	private final Name name;
	private final FriendlyName friendlyName;
	private final NameFormat nameFormat;
	private final GenericAttributeValue value;

	public FixedAttribute(Name name, FriendlyName friendlyName, NameFormat nameFormat, GenericAttributeValue value)
	{
		this.name = name;
		this.friendlyName = friendlyName;
		this.nameFormat = nameFormat;
		this.value = value;
	}

	@Override
	public Name getName()
	{
		return name;
	}

	@Override
	public FriendlyName getFriendlyName()
	{
		return friendlyName;
	}

	@Override
	public NameFormat getNameFormat()
	{
		return nameFormat;
	}

	@Override
	public GenericAttributeValue getValue()
	{
		return value;
	}
}
