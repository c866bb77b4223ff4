/*
 * Four life cycle states of a service, from stopped through starting and running to stopping.
 */
package com.lanbelor.susi.core.service;

/** Life cycle state of a SUSI service. */
public enum ServiceRunningStatus
{
	STOPPED, STARTING, RUNNING, STOPPING
}
