/*
 * Contract for looking up a value by key; the lookup may throw.
 */
package com.lanbelor;

/**
 * Resolves a key (e.g. "COB_NAME", "STL_ID") to its value in some context.
 */
public interface KeyValuesResolver
{
	String resolveKey(String key) throws Exception;
}
