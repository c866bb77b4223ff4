/*
 * Holds the issuer and validation settings in one lazily created shared instance. getInstance
 * loads the properties file on first use; load resolves the key and trust store paths against the
 * file's directory, opens the issuer key store to take the signing key and its certificate, and
 * gathers every X.509 certificate of the trust store. reloadConfiguration runs the same load on
 * the existing instance, and the getters return whatever the latest load assigned.
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.configuration.jboss.JBossConfigDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the XUA token issuer and validator (one per process), read from a properties file:
 * the file named by the system property {@value #PROPERTY}, else
 * &lt;jboss.server.config.dir&gt;/xua/ServerXUAConfiguration.properties.
 * <pre>
 * issue_uri=urn:example:sts                  issuer name of the assertions issued here
 * assertion_lifetime=120                     lifetime of issued assertions in minutes
 * assertion_layout=XSPA                      layout of issued assertions
 * issuer_keystore=xua/issuer.p12             key store with the signing key (relative: to this file)
 * issuer_keystore_type=PKCS12                (default: PKCS12; JKS also)
 * issuer_keystore_password=changeit
 * issuer_key_alias=issuer                    (default: the first key entry)
 * issuer_key_password=changeit               (default: the key store password)
 * val_truststore=xua/trusted.p12             certificates whose signatures validate
 * val_truststore_type=PKCS12
 * val_truststore_password=changeit
 * trcValidator=true                          TRC assertions are validated
 * remote_validation_url=                     WS-Trust validate endpoint for remote validation
 * </pre>
 */
public class ServerXUAConfiguration
{
	private static final Logger log = Logger.getLogger(ServerXUAConfiguration.class);

	public static final String PROPERTY = "spirit.xua.config";

	/**
	 * Stays null until a load succeeds.
	 */
	private static ServerXUAConfiguration instance = null;

	private String issue_uri;
	/**
	 * These defaults match the fallbacks load uses when a key is missing from the file.
	 */
	private int assertion_lifetime = 120;
	private String assertion_layout = "XSPA";
	private X509Certificate issuer_certificate;
	private PrivateKey issuer_signing_key;
	/**
	 * Empty, never null, when no trust store is configured.
	 */
	private X509Certificate[] val_trusted_certs = new X509Certificate[0];
	private boolean trcValidator = true;
	private String remote_validation_url;

	/**
	 * @throws IllegalStateException the file can't be read (its cause says why)
	 */
	public static synchronized ServerXUAConfiguration getInstance()
	{
		if (instance == null)
		{
			ServerXUAConfiguration c = new ServerXUAConfiguration();
			try
			{
				c.load();
			}
			catch (Exception e)
			{
				// Nothing is cached for a failure, so every later getInstance call tries to read
				// the file again until it succeeds.
				throw new IllegalStateException("Unable to read the XUA configuration " + configFile() + ": " + e.getMessage(), e);
			}
			instance = c;
		}
		return instance;
	}

	/** reads the file again */
	public synchronized void reloadConfiguration() throws Exception
	{
		// Re-resolves the file through configFile(), so a changed system property takes effect
		// here as well.
		load();
	}

	public static File configFile()
	{
		// The system property wins only when set and non-empty; an empty value falls back to the
		// default location.
		String p = System.getProperty(PROPERTY);
		if (p != null && p.length() > 0)
			return new File(p);
		return new File(new File(JBossConfigDir.getJBossConfigDir(), "xua"), "ServerXUAConfiguration.properties");
	}

	private void load() throws Exception
	{
		File f = configFile();
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		try
		{
			p.load(in);
		}
		finally
		{
			in.close();
		}
		// Relative store paths are resolved against this directory: issuer_keystore=keys/a.p12 in
		// /etc/x/xua.properties gives /etc/x/keys/a.p12.
		File dir = f.getAbsoluteFile().getParentFile();
		issue_uri = p.getProperty("issue_uri");
		// Trimmed before parsing so trailing blanks in the file don't matter; a non-numeric value
		// throws NumberFormatException and the whole load fails.
		assertion_lifetime = Integer.parseInt(p.getProperty("assertion_lifetime", "120").trim());
		assertion_layout = p.getProperty("assertion_layout", "XSPA");
		// parseBoolean yields true only for "true" in any letter case, so every other value turns
		// TRC validation off.
		trcValidator = Boolean.parseBoolean(p.getProperty("trcValidator", "true").trim());
		remote_validation_url = p.getProperty("remote_validation_url");

		String ks = p.getProperty("issuer_keystore");
		if (ks != null && ks.trim().length() > 0)
		{
			// A missing store password becomes an empty char array.
			char[] pw = p.getProperty("issuer_keystore_password", "").toCharArray();
			KeyStore store = readStore(resolve(dir, ks), p.getProperty("issuer_keystore_type", "PKCS12"), pw);
			String alias = p.getProperty("issuer_key_alias");
			// Without an alias, the first alias that is a key entry is taken, in the store's own
			// enumeration order.
			if (alias == null || alias.trim().length() == 0)
			{
				for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
				{
					String a = e.nextElement();
					if (store.isKeyEntry(a))
					{
						alias = a;
						break;
					}
				}
			}
			// Fails when the store has no key entry at all, or when the named alias holds only a
			// certificate.
			if (alias == null || !store.isKeyEntry(alias))
				throw new Exception("No key entry '" + alias + "' in issuer key store " + ks);
			// The key password defaults to the key store password.
			char[] kpw = p.getProperty("issuer_key_password", new String(pw)).toCharArray();
			// A wrong key password makes getKey throw, and a non-private key or non-X.509
			// certificate makes the cast throw ClassCastException; either way the load fails.
			issuer_signing_key = (PrivateKey) store.getKey(alias, kpw);
			issuer_certificate = (X509Certificate) store.getCertificate(alias);
		}
		String ts = p.getProperty("val_truststore");
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		if (ts != null && ts.trim().length() > 0)
		{
			KeyStore store = readStore(resolve(dir, ts), p.getProperty("val_truststore_type", "PKCS12"),
					p.getProperty("val_truststore_password", "").toCharArray());
			// Every alias is read, so both trusted certificate entries and the certificates of key
			// entries are collected; non-X.509 certificates are skipped.
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
			{
				Certificate c = store.getCertificate(e.nextElement());
				if (c instanceof X509Certificate)
					certs.add((X509Certificate) c);
			}
		}
		// Replaced as a whole, so removing the trust store from the file empties the list on the
		// next load.
		val_trusted_certs = certs.toArray(new X509Certificate[certs.size()]);
		log.info("ServerXUAConfiguration read from " + f + ": issuer " + issue_uri + ", " + val_trusted_certs.length + " trusted certificates");
	}

	private static File resolve(File dir, String path)
	{
		File f = new File(path.trim());
		// The trimmed path is used both for the absolute check and for the resolved file.
		return f.isAbsolute() ? f : new File(dir, path.trim());
	}

	private static KeyStore readStore(File f, String type, char[] pw) throws Exception
	{
		// The type is trimmed, and an unknown type makes KeyStore.getInstance throw.
		KeyStore ks = KeyStore.getInstance(type.trim());
		InputStream in = new FileInputStream(f);
		try
		{
			ks.load(in, pw);
		}
		finally
		{
			in.close();
		}
		return ks;
	}

	public String getIssue_uri()
	{
		return issue_uri;
	}

	public int getAssertion_lifetime()
	{
		return assertion_lifetime;
	}

	public String getAssertion_layout()
	{
		return assertion_layout;
	}

	public X509Certificate getIssuer_certificate()
	{
		return issuer_certificate;
	}

	public PrivateKey getIssuer_signing_key()
	{
		return issuer_signing_key;
	}

	public X509Certificate[] getVal_trusted_certs()
	{
		return val_trusted_certs;
	}

	public boolean isTrcValidator()
	{
		return trcValidator;
	}

	public String getRemote_validation_url()
	{
		return remote_validation_url;
	}
}
