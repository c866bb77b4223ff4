package com.lanbelor.proxy.cfg;

import com.lanbelor.security.pki.ca.crl.CRLReader;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509CRL;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * the ProxyClientSSLCfg class
 * 
 * 
 */
public class ProxyClientSSLCfg
{
	private byte[] truststore;
	private String truststore_pass;
	private byte[] keystore;
	private String keystore_pass;
	private String crlPath;
	private String ciphersuites;
	private String tlsVersion;

	/**
	 * Set only after a full setup. Afterwards, calls only reset https.cipherSuites.
	 */
	private boolean SSL_Setup_Done = false;
	private boolean useStaticHttSocektSetup = false;

	/**
	 * construct new ProxyClientSSLCfg
	 * 
	 * @param truststore
	 * @param truststorePass
	 * @param keystore
	 * @param keystorePass
	 * @param crlPath
	 * @param ciphersuites
	 * @param tlsVersion
	 * @param useStaticHttSocektSetup
	 */
	public ProxyClientSSLCfg(final byte[] truststore, final String truststorePass, final byte[] keystore, final String keystorePass, final String crlPath, final String ciphersuites, final String tlsVersion,
			final boolean useStaticHttSocektSetup)
	{
		this.truststore = truststore;
		this.truststore_pass = truststorePass;
		this.keystore = keystore;
		this.keystore_pass = keystorePass;
		this.crlPath = crlPath;
		this.ciphersuites = ciphersuites;
		this.tlsVersion = tlsVersion;
		this.useStaticHttSocektSetup = useStaticHttSocektSetup;
	}

	/**
	 * setup SSL for the endpoint
	 * 
	 * @param url
	 *            the ProxyURL
	 * @param log
	 *            the ArchiveLogMessage
	 * @throws Exception
	 */
	public void setupSSL(final String url, final ArchiveLogMessage log) throws Exception
	{
		// https.cipherSuites is a JVM-wide system property, so it is set again on every call in
		// case another setup changed it.
		if (this.SSL_Setup_Done)
		{
			log.addInfo("ProxyClientSSLCfg, setupSSL already done, do not again for url :" + url + " - reSet https.cipherSuites from '" + System.getProperty("https.cipherSuites") + "' to '" + this.ciphersuites
					+ "'");
			System.setProperty("https.cipherSuites", this.ciphersuites);
			return;
		}
		// Non-https URLs return without marking setup done, so a later https URL still triggers
		// the full setup.
		if (!url.toLowerCase().startsWith("https:"))
		{
			log.addFine("ProxyClientSSLCfg, setupSSL NO ssl is used for url :" + url);
			return;
		}
		// If building the key or trust managers throws below, SSL_Setup_Done stays false and the
		// next call retries.
		System.setProperty("https.cipherSuites", this.ciphersuites);
		log.addFine("ProxyClientSSLCfg, setupSSL for url :" + url);
		// keystore_pass and truststore_pass must be non-null, since toCharArray is called on them.
		final KeyManager[] km = getPrivateKeyManager();
		final TrustManager[] tm = getTrustedKeyManager();
		log.addInfo("ProxyClientSSLCfg use useStaticHttSocektSetup :" + this.useStaticHttSocektSetup);
		if (this.useStaticHttSocektSetup)
		{
			HttpsSocketSetup.getInstance().setupSSL(km, tm);
		} else
		{
			X509CRL crl = null;
			// The CRL is used only in the non-static branch. A null or empty crlPath means no CRL
			// is loaded.
			if (this.crlPath != null && this.crlPath.length() > 0)
				crl = CRLReader.readX509CRL(ProxyCodeMapper.instance().getPropFile(this.crlPath));
			log.addInfo("ClientHTTPSSocket.initSSLHandler with name 'EldaZo' - java.protocol.handler.pkgs :" + System.getProperty("java.protocol.handler.pkgs"));
			// The handler named "EldaZo" is deleted first, so the following init registers
			// one built from these managers rather than keeping an earlier one.
			ClientHTTPSSocket.delete("EldaZo"); // reset previous configurations.
			ClientHTTPSSocket.initSSLHandlerIfNotKnwon("EldaZo", km, tm, crl, this.ciphersuites, this.tlsVersion);
		}
		this.SSL_Setup_Done = true;
	}

	/**
	 * get the private KeyManager
	 * 
	 * @return KeyManager[]
	 * @throws Exception
	 */
	private KeyManager[] getPrivateKeyManager() throws Exception
	{
		return HttpsSocketSetup.getInstance().getPrivateKeyManager(keystore, keystore_pass.toCharArray());
	}

	/**
	 * get the trusted KeyManager
	 * 
	 * @return TrustManager[]
	 * @throws Exception
	 */
	private TrustManager[] getTrustedKeyManager() throws Exception
	{
		return HttpsSocketSetup.getInstance().getTrustedKeyManager(truststore, truststore_pass.toCharArray());
	}

	/**
	 * @return the truststore
	 */
	public byte[] getTruststore()
	{
		return truststore;
	}

	/**
	 * @return the keystore
	 */
	public byte[] getKeystore()
	{
		return keystore;
	}

	/**
	 * @return the truststore_pass
	 */
	public String getTruststore_pass()
	{
		return truststore_pass;
	}

	/**
	 * @return the keystore_pass
	 */
	public String getKeystore_pass()
	{
		return keystore_pass;
	}

}
