/*
 * Wraps a java.util.UUID so it can be passed around as its own type. Equality, hash code and text
 * all delegate to the wrapped value.
 */
package com.lanbelor.soap.util;

/**
 * A random (version 4) UUID as used for SOAP message IDs, attachment content IDs and file names.
 * toString() gives the usual lower-case form, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e".
 */
public class UUID
{
	private final java.util.UUID uuid;

	/**
	 * The constructor is package-private, so only code in this package can create instances.
	 */
	UUID(java.util.UUID uuid)
	{
		this.uuid = uuid;
	}

	@Override
	public String toString()
	{
		return uuid.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		// Two wrappers are equal when their wrapped UUIDs are equal; a java.util.UUID is never
		// equal to this type.
		return (o instanceof UUID) && ((UUID) o).uuid.equals(uuid);
	}

	@Override
	public int hashCode()
	{
		return uuid.hashCode();
	}
}
