/*
 * Loads a KeyStore from bytes, or from a URL, without knowing its format beforehand. It tries
 * PKCS#12, then JKS, and last reads the data as X.509 certificates into a new store of the default
 * type as trusted entries. The URL variant reads the whole stream into memory first, so that every
 * attempt can start from the first byte.
 */
package com.lanbelor.security.certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * Reads key and trust stores whose format is not known beforehand: PKCS#12, JKS, or X.509
 * certificates (PEM or DER, one or several), the latter as a store of trusted certificate entries.
 */
public class CertificateReader
{
	/**
	 * @param url where the store is
	 * @param password the store password (may be null for certificate files)
	 */
	public KeyStore readUnknownCertificate(URL url, char[] password) throws IOException, GeneralSecurityException
	{
		try (InputStream in = url.openStream())
		{
			// The stream is read fully into bytes because each format attempt needs its own fresh
			// stream over the same data.
			return readUnknownCertificate(readAll(in), password);
		}
	}

	/**
	 * @param data the store as bytes
	 * @param password the store password (may be null for certificate files)
	 */
	public KeyStore readUnknownCertificate(byte[] data, char[] password) throws IOException, GeneralSecurityException
	{
		Exception first = null;
		// The first store type that loads wins, so data that PKCS#12 accepts is never tried as
		// JKS; only the first error is kept for the final message.
		for (String type : new String[] { "PKCS12", "JKS" })
		{
			try
			{
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(new ByteArrayInputStream(data), password);
				return ks;
			}
			catch (IOException | GeneralSecurityException e)
			{
				if (first == null)
					first = e;
			}
		}
		try
		{
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
			// An empty result is turned into a CertificateException, so it ends in the same
			// KeyStoreException as unreadable data.
			if (certs.isEmpty())
				throw new CertificateException("no certificate found");
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			int i = 0;
			for (Certificate c : certs)
				ks.setCertificateEntry("cert" + (i++), c);
			return ks;
		}
		catch (CertificateException e)
		{
			// The message carries the error of the PKCS#12 attempt, while the cause is the error
			// from the X.509 read.
			throw new KeyStoreException("neither PKCS#12, JKS nor X.509 certificates: " + (first == null ? e.getMessage() : first.getMessage()), e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
