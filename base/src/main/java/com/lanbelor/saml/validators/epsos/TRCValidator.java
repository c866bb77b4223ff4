/*
 * Validates a TRC assertion by running the PoTValidator steps with "TRC" in every message, and
 * then reads the TRC's resource ID and purpose of use through SAML2Utils.
 */
package com.lanbelor.saml.validators.epsos;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.PoTValidator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;

/**
 * Validates an epSOS treatment relationship confirmation (TRC) assertion against the identity
 * assertion it was issued for: as PoTValidator, and the TRC must name the patient (resource-id)
 * and a purpose of use.
 */
public class TRCValidator extends PoTValidator
{
	public TRCValidator(ArchiveLogMessage log)
	{
		super(log);
	}

	@Override
	protected String name()
	{
		return "TRC";
	}

	@Override
	public void validate(Assertion identityAssertion, Assertion trc, X509Certificate[] identityTrusted, X509Certificate[] trusted)
			throws GeneralSAMLException
	{
		super.validate(identityAssertion, trc, identityTrusted, trusted);
		// These reads run only after all the shared checks have passed; their return values are
		// not kept here.
		SAML2Utils.getResourceID(trc);
		SAML2Utils.getPurposeOfUse(trc);
	}
}
