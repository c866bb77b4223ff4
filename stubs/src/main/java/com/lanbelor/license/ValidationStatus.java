/*
 * STAND-IN for the platform's licence manager (com.lanbelor.license), whose licence server cannot
 * be had. See LicenseManager: this stand-in never grants a licence.
 */
package com.lanbelor.license;

/**
 * Outcome of a licence check.
 */
public enum ValidationStatus
{
	/** the product is licensed (never returned by this stand-in) */
	VALID,
	/** no licence could be validated for the product */
	NOT_LICENSED
}
