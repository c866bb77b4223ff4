/*
 * STAND-IN for the platform's licence manager (com.lanbelor.license), whose licence server cannot
 * be had. See LicenseManager: this stand-in never grants a licence.
 */
package com.lanbelor.license;

/**
 * The products a licence is asked for.
 */
public enum Product
{
	/** the security proxy EldaZo */
	Proxy
}
