/*
 * Generates RSA key pairs and self-signed X.509 certificates, in which subject and issuer are the
 * same name and the pair's private key signs its own public key. A pair from generateRSAKeyPair
 * can be passed directly to generateSelfSignedCertificate.
 */
package com.lanbelor.security.certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Creates RSA key pairs and self-signed X.509 certificates (BouncyCastle), e.g. for tests and
 * holder-of-key tokens.
 */
public class X509CertificateCreator
{
	public static KeyPair generateRSAKeyPair(int keySize) throws GeneralSecurityException
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(keySize, new SecureRandom());
		return g.generateKeyPair();
	}

	/**
	 * @param dn subject and issuer, e.g. "CN=max"
	 * @param notBefore start of validity
	 * @param notAfter end of validity
	 * @param keyPair the RSA key pair; its private key signs (SHA256withRSA)
	 */
	@SuppressWarnings("deprecation")
	public X509Certificate generateSelfSignedCertificate(String dn, Date notBefore, Date notAfter, KeyPair keyPair) throws GeneralSecurityException
	{
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// A malformed dn makes X500Principal throw IllegalArgumentException before anything is
		// generated.
		X500Principal name = new X500Principal(dn);
		// The serial is the current time in milliseconds, so two certificates created in the same
		// millisecond get the same serial.
		g.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()).abs());
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(notBefore);
		g.setNotAfter(notAfter);
		g.setPublicKey(keyPair.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		return g.generate(keyPair.getPrivate());
	}
}
