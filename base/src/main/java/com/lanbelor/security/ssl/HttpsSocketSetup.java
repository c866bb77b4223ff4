/*
 * Turns key store and trust store bytes into KeyManagers and TrustManagers, using
 * CertificateReader and the platform's default factory algorithms. It can also install an
 * SSLContext built from them as the JVM-wide default socket factory of HttpsURLConnection. A
 * single shared instance is reached through getInstance. The managers it returns feed either
 * setupSSL or ClientHTTPSSocket.initSSLHandlerIfNotKnwon. setupSSL then applies to every later
 * https connection in the JVM that has no factory of its own.
 */
package com.lanbelor.security.ssl;

import com.lanbelor.security.certificate.CertificateReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Key and trust managers from key/trust store bytes (PKCS#12, JKS or certificates), and the
 * "static" TLS setup: the JVM-wide default socket factory of HttpsURLConnection.
 */
public class HttpsSocketSetup
{
	private static final Logger logger = Logger.getLogger(HttpsSocketSetup.class);

	private static final HttpsSocketSetup instance = new HttpsSocketSetup();

	private HttpsSocketSetup()
	{
	}

	public static HttpsSocketSetup getInstance()
	{
		return instance;
	}

	/**
	 * @param keystore the key store with the private key, null for none
	 * @return the key managers, null if no key store is given
	 */
	public KeyManager[] getPrivateKeyManager(byte[] keystore, char[] password) throws IOException, GeneralSecurityException
	{
		// Null and empty arrays are both treated as no key store, and the null result can go
		// straight into SSLContext.init.
		if (keystore == null || keystore.length == 0)
			return null;
		KeyStore ks = new CertificateReader().readUnknownCertificate(keystore, password);
		KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password opens the store and recovers the private keys in it.
		f.init(ks, password);
		return f.getKeyManagers();
	}

	/**
	 * @param truststore the trusted certificates, null for the JVM default trust
	 * @return the trust managers, null if no trust store is given
	 */
	public TrustManager[] getTrustedKeyManager(byte[] truststore, char[] password) throws IOException, GeneralSecurityException
	{
		if (truststore == null || truststore.length == 0)
			return null;
		KeyStore ks = new CertificateReader().readUnknownCertificate(truststore, password);
		TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		f.init(ks);
		return f.getTrustManagers();
	}

	/**
	 * Makes these managers the default of every https connection of the JVM.
	 */
	public synchronized void setupSSL(KeyManager[] km, TrustManager[] tm) throws GeneralSecurityException
	{
		// The protocol is always plain "TLS" here, unlike ClientHTTPSSocket, where it can be
		// chosen.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km, tm, null);
		// Only connections created after this call use the new factory; existing connection
		// objects keep the one they have.
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		logger.info("HttpsSocketSetup - default https socket factory set (key managers :" + (km != null) + ", trust managers :" + (tm != null) + ")");
	}
}
