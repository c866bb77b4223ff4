/*
 * Hands out new random UUIDs through one shared, eagerly created instance. Each newUUID call wraps
 * a fresh java.util.UUID.randomUUID value in this package's UUID type.
 */
package com.lanbelor.soap.util;

/**
 * Creates new random UUIDs: UUIDFactory.getInstance().newUUID().toString().
 */
public class UUIDFactory
{
	private static final UUIDFactory instance = new UUIDFactory();

	private UUIDFactory()
	{
	}

	public static UUIDFactory getInstance()
	{
		return instance;
	}

	/**
	 * @return a new random UUID
	 */
	public UUID newUUID()
	{
		return new UUID(java.util.UUID.randomUUID());
	}
}
