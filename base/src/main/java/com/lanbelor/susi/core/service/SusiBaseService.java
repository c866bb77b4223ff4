/*
 * Read-only view a SUSI service gives of its run state, its configuration location and whether it
 * is the main service.
 */
package com.lanbelor.susi.core.service;

/**
 * What every SUSI service tells about itself.
 */
public interface SusiBaseService
{
	ServiceRunningStatus status();

	boolean started();

	/** where the service is configured */
	String location();

	boolean isMainService();
}
