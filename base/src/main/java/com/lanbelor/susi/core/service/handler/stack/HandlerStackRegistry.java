/*
 * Only holds the enum naming the three handler stacks of a service: request, response and error.
 */
package com.lanbelor.susi.core.service.handler.stack;

/**
 * The handler stacks of a SUSI service.
 */
public class HandlerStackRegistry
{
	/** the stack a handler runs in: request, response or error handling */
	public enum HandlerStack
	{
		REQUEST, RESPONSE, ERROR
	}
}
