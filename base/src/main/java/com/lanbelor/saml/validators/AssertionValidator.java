/*
 * Validates one SAML 2.0 assertion in fixed steps. validateSignature checks that a signature is
 * present and meets the SAML signature profile, takes the first certificate of its KeyInfo, checks
 * that certificate against the trusted list through isTrusted, and then verifies the signature
 * with it. validateTime compares the Conditions with the current time, allowing CLOCK_SKEW_SECONDS
 * either way, and validate runs both. Each failure is a GeneralSAMLException that names the
 * assertion's ID.
 */
package com.lanbelor.saml.validators;

import com.lanbelor.saml.signer.GeneralSAMLException;

import java.security.cert.X509Certificate;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;

/**
 * Checks of one SAML 2.0 assertion: its enveloped signature (SAML signature profile, the
 * certificate of the KeyInfo is trusted, the signature value verifies with its key) and its
 * validity period (Conditions NotBefore / NotOnOrAfter, with a clock skew).
 */
public class AssertionValidator
{
	/** allowed clock difference in seconds */
	public static final int CLOCK_SKEW_SECONDS = 60;

	/**
	 * @param trusted certificates to trust: the signing certificate must be one of them or be
	 *            issued (and signed) by one of them; null or empty: any certificate
	 * @return the signing certificate
	 */
	public static X509Certificate validateSignature(Assertion assertion, X509Certificate[] trusted) throws GeneralSAMLException
	{
		if (assertion == null)
			throw new GeneralSAMLException("Assertion is null");
		Signature sig = assertion.getSignature();
		if (sig == null)
			throw new GeneralSAMLException("Assertion " + assertion.getID() + " is not signed");
		try
		{
			// The profile check runs before any certificate is read, so a signature of the wrong
			// shape fails before any key work.
			new SAMLSignatureProfileValidator().validate(sig);
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Signature of assertion " + assertion.getID() + " does not meet the SAML signature profile: " + e.getMessage(), e);
		}
		X509Certificate cert;
		try
		{
			// Only the first certificate in the KeyInfo is used and later ones are ignored; a
			// missing KeyInfo or one without certificates fails.
			List<X509Certificate> certs = (sig.getKeyInfo() == null) ? null : KeyInfoHelper.getCertificates(sig.getKeyInfo());
			if (certs == null || certs.isEmpty())
				throw new GeneralSAMLException("No certificate in the KeyInfo of assertion " + assertion.getID());
			cert = certs.get(0);
		}
		catch (GeneralSAMLException e)
		{
			// Rethrown as is, so the "No certificate" message is not wrapped again by the generic
			// handler below.
			throw e;
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Unable to read the certificate of assertion " + assertion.getID(), e);
		}
		// Trust is decided before the cryptographic check, so an untrusted certificate fails even
		// when the signature itself would verify.
		if (trusted != null && trusted.length > 0 && !isTrusted(cert, trusted))
			throw new GeneralSAMLException("Signing certificate '" + cert.getSubjectX500Principal() + "' of assertion " + assertion.getID() + " is not trusted");
		try
		{
			BasicX509Credential cred = new BasicX509Credential();
			cred.setEntityCertificate(cert);
			// The signature is verified with the public key of the certificate taken from the
			// KeyInfo, so which keys are accepted is decided by the trust step above.
			new SignatureValidator(cred).validate(sig);
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Signature of assertion " + assertion.getID() + " is invalid: " + e.getMessage(), e);
		}
		return cert;
	}

	static boolean isTrusted(X509Certificate cert, X509Certificate[] trusted)
	{
		// A certificate passes if it equals a trusted entry, or if its issuer name equals a
		// trusted entry's subject and it verifies with that entry's public key; only one level of
		// issuance is checked.
		for (X509Certificate t : trusted)
		{
			if (t.equals(cert))
				return true;
			if (t.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			{
				try
				{
					cert.verify(t.getPublicKey());
					return true;
				}
				catch (Exception e)
				{
					// not issued by this one
				}
			}
		}
		return false;
	}

	/** NotBefore / NotOnOrAfter against now; "expired" in the message when it is too late */
	public static void validateTime(Assertion assertion) throws GeneralSAMLException
	{
		Conditions c = assertion.getConditions();
		// Without Conditions there are no time limits, and the check passes.
		if (c == null)
			return;
		DateTime now = new DateTime();
		// Example: with NotBefore at 12:00:30 and now at 12:00:00, now plus 60 s is 12:01:00,
		// which is not before it, so this passes; at 11:59:00 the sum, 12:00:00, is before it and
		// the assertion is not yet valid.
		if (c.getNotBefore() != null && now.plusSeconds(CLOCK_SKEW_SECONDS).isBefore(c.getNotBefore()))
			throw new GeneralSAMLException("Assertion " + assertion.getID() + " is not yet valid (NotBefore " + c.getNotBefore() + ")");
		// Example: with NotOnOrAfter at 12:00:00 and now at 12:00:59, now minus 60 s is 11:59:59,
		// which is before it, so this passes; at 12:01:00 the difference is 12:00:00, which is not
		// before it, so the assertion has expired.
		if (c.getNotOnOrAfter() != null && !now.minusSeconds(CLOCK_SKEW_SECONDS).isBefore(c.getNotOnOrAfter()))
			throw new GeneralSAMLException("Assertion " + assertion.getID() + " has expired (NotOnOrAfter " + c.getNotOnOrAfter() + ")");
	}

	/** signature and time */
	public static X509Certificate validate(Assertion assertion, X509Certificate[] trusted) throws GeneralSAMLException
	{
		// The signature is checked first, so an unsigned or untrusted assertion fails before its
		// times are looked at.
		X509Certificate cert = validateSignature(assertion, trusted);
		validateTime(assertion);
		return cert;
	}
}
