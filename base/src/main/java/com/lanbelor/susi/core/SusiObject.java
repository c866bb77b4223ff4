package com.lanbelor.susi.core;

/**
 * An object a SUSI service handles (a message, a request, a resource) that filters decide on.
 */
public interface SusiObject
{
}
