/*
 * Two outcomes only: a reload either succeeded or failed.
 */
package com.lanbelor.cfg.reload.define;

/**
 * Outcome of a configuration reload of one component.
 */
public enum ReloadStatus
{
	SUCCESS, FAILED
}
