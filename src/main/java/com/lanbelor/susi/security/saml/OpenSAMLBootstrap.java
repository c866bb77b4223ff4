/*
 * Bootstraps the SAML library while the configuration initialises, after this element's own
 * initialisation, so SAML elements initialised later find it ready. A bootstrap failure aborts
 * loading as a CodeSystemException that wraps the cause.
 */
package com.lanbelor.susi.security.saml;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;

/**
 * Configuration element "OpenSAMLBootstrap": when the configuration is loaded, OpenSAML is
 * bootstrapped (once per process), so that the SAML parts configured after it can build and read
 * assertions.
 */
public class OpenSAMLBootstrap extends CI
{
	private static final long serialVersionUID = 1L;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		try
		{
			SAML2Utils.bootstrap();
		}
		catch (GeneralSAMLException e)
		{
			throw new CodeSystemException(e);
		}
	}
}
