/*
 * Two outcomes after a handler that decide whether the stack runs the next handler or ends.
 */
package com.lanbelor.susi.core.service.handler;

/**
 * How a handler stack goes on after a handler (or its error handling): with the next handler, or
 * it stops.
 */
public enum HandlerTerminationCondition
{
	CONTINUE, TERMINATE
}
