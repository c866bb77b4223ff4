/*
 * Reads one X.509 CRL from a URL, a file or a stream. The URL and file variants open and close
 * their own stream around the stream variant, which leaves closing to its caller.
 */
package com.lanbelor.security.pki.ca.crl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * Reads an X.509 certificate revocation list (PEM or DER).
 */
public class CRLReader
{
	public static X509CRL readX509CRL(URL url) throws IOException, CRLException, CertificateException
	{
		try (InputStream in = url.openStream())
		{
			return readX509CRL(in);
		}
	}

	public static X509CRL readX509CRL(File file) throws IOException, CRLException, CertificateException
	{
		try (InputStream in = new FileInputStream(file))
		{
			return readX509CRL(in);
		}
	}

	public static X509CRL readX509CRL(InputStream in) throws CRLException, CertificateException
	{
		// Input that does not parse as a CRL raises CRLException.
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
	}
}
