/*
 * Loads a key store and a trust store once per pair of file names and answers certificate lookups
 * for Direct addresses. getInstance caches the containers. getPrivateKey, getPrivateCertificate
 * and getCertificate all resolve an address to an alias through findAlias, which tries the exact
 * alias, then the domain alias, then certificate names. isTrusted checks a signer against the
 * trust store. The stores are read only in the constructor, so a cached container does not see
 * later changes to the files.
 */
package com.lanbelor.direct;

import com.lanbelor.direct.client.rfc5751.DirectMailException;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The HISP's certificates, read from the Direct settings:
 * <ul>
 * <li><code>direct.keystore.file</code> / <code>direct.keystore.password</code>: key store (PKCS12
 * or JKS) with the private keys of the local addresses; the alias of an entry is its Direct address
 * (user@domain) or domain</li>
 * <li><code>direct.truststore.file</code> / <code>direct.truststore.password</code>: the trust
 * anchors and the certificates of remote addresses (alias = address or domain)</li>
 * </ul>
 * A certificate is found for an address by alias (address, then domain), then by the e-mail or DNS
 * names of its subject alternative names or its subject. A signer is trusted if its certificate is
 * in the trust store or issued by one of its certificates.
 */
public class LocalTrustContainer
{
	/**
	 * Keyed only by the key store file and the trust store file, so a later call with the same
	 * files but other passwords gets the cached container. It is guarded by the synchronized
	 * getInstance.
	 */
	private static final HashMap<String, LocalTrustContainer> instances = new HashMap<String, LocalTrustContainer>();

	private final KeyStore keyStore;
	/**
	 * Serves both as the key store password and as the password of every private key entry.
	 */
	private final char[] keyPassword;
	private final KeyStore trustStore;

	private LocalTrustContainer(Properties prop) throws Exception
	{
		keyPassword = pw(prop.getProperty("direct.keystore.password"));
		keyStore = load(prop.getProperty("direct.keystore.file"), keyPassword);
		trustStore = load(prop.getProperty("direct.truststore.file"), pw(prop.getProperty("direct.truststore.password")));
	}

	/** @return the container of the stores named in the settings (read once per store files) */
	public static synchronized LocalTrustContainer getInstance(Properties prop) throws DirectMailException
	{
		// Missing settings give the key "null|null"; construction then fails in load and nothing
		// is cached.
		String key = prop.getProperty("direct.keystore.file") + "|" + prop.getProperty("direct.truststore.file");
		LocalTrustContainer c = instances.get(key);
		if (c == null)
		{
			try
			{
				c = new LocalTrustContainer(prop);
			} catch (Exception e)
			{
				throw new DirectMailException("LocalTrustContainer: cannot read the key or trust store: " + e.getMessage(), e);
			}
			// Cached only after both stores have loaded, so a failed load is tried again on the
			// next call.
			instances.put(key, c);
		}
		return c;
	}

	/** @return the private key of the local address (or its domain), null if there is none */
	public PrivateKey getPrivateKey(String address) throws Exception
	{
		// true limits the search to entries that hold a private key.
		String alias = findAlias(keyStore, address, true);
		return alias == null ? null : (PrivateKey) keyStore.getKey(alias, keyPassword);
	}

	/** @return the certificate of the local address's private key, null if there is none */
	public X509Certificate getPrivateCertificate(String address) throws Exception
	{
		String alias = findAlias(keyStore, address, true);
		return alias == null ? null : (X509Certificate) keyStore.getCertificate(alias);
	}

	/** @return every private key with its certificate (to find the one a message is encrypted for) */
	public List<Object[]> getAllPrivateKeys() throws Exception
	{
		List<Object[]> l = new ArrayList<Object[]>();
		for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();)
		{
			String a = e.nextElement();
			// Certificate-only entries are skipped; each element is {PrivateKey, Certificate}.
			if (keyStore.isKeyEntry(a))
				l.add(new Object[] { keyStore.getKey(a, keyPassword), keyStore.getCertificate(a) });
		}
		return l;
	}

	/**
	 * @return the encryption certificate of an address: a remote one from the trust store, a local
	 *         one from the key store
	 * @throws DirectMailException if there is none
	 */
	public X509Certificate getCertificate(String address) throws Exception
	{
		// Remote certificates win: any trust store entry matching the address is used before the
		// sender's own key store certificate.
		String alias = findAlias(trustStore, address, false);
		if (alias != null)
			return (X509Certificate) trustStore.getCertificate(alias);
		X509Certificate c = getPrivateCertificate(address);
		if (c == null)
			throw new DirectMailException("LocalTrustContainer: no certificate for " + address);
		return c;
	}

	/** @return true if the certificate is valid now and is or is issued by a trusted certificate */
	public boolean isTrusted(X509Certificate cert)
	{
		try
		{
			// An expired or not yet valid certificate throws here, which ends in false.
			cert.checkValidity();
			for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements();)
			{
				X509Certificate anchor = (X509Certificate) trustStore.getCertificate(e.nextElement());
				if (anchor == null)
					continue;
				if (anchor.equals(cert))
					return true;
				// Only direct issuance by a store certificate is checked: first a matching issuer
				// name, then the signature verified with the anchor's key. A chain through an
				// intermediate that is not in the store gives false.
				if (anchor.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				{
					try
					{
						cert.verify(anchor.getPublicKey());
						return true;
					} catch (Exception ex)
					{
						// not issued by this anchor
					}
				}
			}
		} catch (Exception e)
		{
			return false;
		}
		return false;
	}

	private static String findAlias(KeyStore ks, String address, boolean keyEntry) throws Exception
	{
		if (address == null)
			return null;
		String a = address.trim().toLowerCase();
		if (a.startsWith("mailto:"))
			a = a.substring(7);
		String domain = a.indexOf('@') >= 0 ? a.substring(a.indexOf('@') + 1) : a;
		String byName = null;
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
		{
			String alias = e.nextElement();
			if (keyEntry && !ks.isKeyEntry(alias))
				continue;
			// An exact alias match ends the search at once.
			if (alias.equalsIgnoreCase(a))
				return alias;
			// A domain alias replaces a name match found earlier, but a name match never replaces
			// a domain alias.
			if (alias.equalsIgnoreCase(domain))
				byName = alias;
			else if (byName == null && ks.getCertificate(alias) instanceof X509Certificate && names((X509Certificate) ks.getCertificate(alias)).contains(a))
				byName = alias;
		}
		// Runs only when nothing matched the address: it takes the first certificate, in alias
		// order, whose names include the domain.
		if (byName == null)
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
				if ((!keyEntry || ks.isKeyEntry(alias)) && ks.getCertificate(alias) instanceof X509Certificate
						&& names((X509Certificate) ks.getCertificate(alias)).contains(domain))
					return alias;
			}
		return byName;
	}

	/** @return the e-mail and DNS names of the certificate and the CN / E of its subject, lower case */
	private static List<String> names(X509Certificate c) throws Exception
	{
		List<String> l = new ArrayList<String>();
		Collection<List<?>> san = c.getSubjectAlternativeNames();
		if (san != null)
			for (List<?> n : san)
				if (n.size() > 1 && (((Integer) n.get(0)) == 1 || ((Integer) n.get(0)) == 2))
					l.add(n.get(1).toString().toLowerCase());
		for (String rdn : c.getSubjectX500Principal().getName("RFC1779").split(","))
		{
			String r = rdn.trim();
			int eq = r.indexOf('=');
			if (eq > 0)
			{
				String k = r.substring(0, eq).trim().toUpperCase();
				if (k.equals("CN") || k.equals("E") || k.equals("EMAILADDRESS") || k.equals("OID.1.2.840.113549.1.9.1"))
					l.add(r.substring(eq + 1).trim().replace("\"", "").toLowerCase());
			}
		}
		return l;
	}

	private static char[] pw(String s)
	{
		// A missing password becomes an empty array.
		return s == null ? new char[0] : s.toCharArray();
	}

	private static KeyStore load(String file, char[] pw) throws Exception
	{
		if (file == null || file.trim().length() == 0)
			throw new DirectMailException("key/trust store file not set in the Direct settings");
		// The type follows the file name only: ".jks" means JKS, and anything else means PKCS12.
		String type = file.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
		KeyStore ks = KeyStore.getInstance(type);
		FileInputStream in = new FileInputStream(new File(file.trim()));
		try
		{
			ks.load(in, pw);
		} finally
		{
			in.close();
		}
		return ks;
	}
}
