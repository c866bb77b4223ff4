/*
 * Abstract base for the resources a SUSI service is configured with; each one is a configuration
 * item.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.model.CI;

/**
 * A configured resource of a SUSI service (e.g. a SAML attribute to issue).
 */
public abstract class SusiResourceImpl extends CI
{
	private static final long serialVersionUID = 1L;
}
