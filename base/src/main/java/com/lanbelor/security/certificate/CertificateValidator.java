/*
 * Checks one certificate against one CRL. It returns quietly when either is null or the
 * certificate is not listed; otherwise it throws CertificateRevokedException with the entry's date
 * and reason.
 */
package com.lanbelor.security.certificate;

import java.security.cert.CertificateException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/**
 * Checks certificates against a certificate revocation list.
 */
public class CertificateValidator
{
	/**
	 * Throws if the CRL lists the certificate.
	 * 
	 * @param cert the certificate to check
	 * @param crl the revocation list of the certificate's issuer; null checks nothing
	 * @throws CertificateRevokedException if the certificate is revoked
	 */
	public void isRevoked(X509Certificate cert, X509CRL crl) throws CertificateException
	{
		if (crl == null || cert == null)
			return;
		if (!crl.isRevoked(cert))
			return;
		X509CRLEntry entry = crl.getRevokedCertificate(cert);
		// A missing entry or date falls back to the current time, and a missing reason falls back
		// to UNSPECIFIED, so the exception can always be built.
		Date date = entry == null || entry.getRevocationDate() == null ? new Date() : entry.getRevocationDate();
		throw new CertificateRevokedException(date, entry == null || entry.getRevocationReason() == null ? java.security.cert.CRLReason.UNSPECIFIED : entry.getRevocationReason(),
				crl.getIssuerX500Principal(), Collections.emptyMap());
	}
}
