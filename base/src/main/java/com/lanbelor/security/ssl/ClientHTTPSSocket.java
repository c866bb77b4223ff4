/*
 * Builds and caches named TLS client configurations, each an SSLSocketFactory made from given key
 * managers, trust managers (optionally wrapped for a CRL), a protocol and an optional cipher suite
 * list. The static map holds one instance per name, and the synchronized static methods create,
 * look up and remove its entries. Creating again under a known name returns the existing instance
 * untouched. Each instance owns a URLStreamHandler, and Connect builds URLs bound to it, so only
 * connections opened through those URLs get the handler's factory while HttpsURLConnection's JVM
 * default stays unchanged.
 */
package com.lanbelor.security.ssl;

import com.lanbelor.security.certificate.CertificateValidator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Named TLS client setups ("SSL handlers"): key and trust managers, an optional CRL against which
 * server certificates are checked, the cipher suites and the TLS protocol. Connect(url) gives a
 * URL whose https connections use the handler's socket factory, leaving the JVM default alone.
 */
public class ClientHTTPSSocket
{
	private static final Logger logger = Logger.getLogger(ClientHTTPSSocket.class);

	/**
	 * Guarded by the class lock, since every access goes through a static synchronized method; an
	 * entry stays until delete removes it.
	 */
	private static final Map<String, ClientHTTPSSocket> handlers = new HashMap<String, ClientHTTPSSocket>();

	private final String name;
	private final SSLSocketFactory socketFactory;
	/**
	 * Built once per instance; it is what ties URLs made by Connect to socketFactory.
	 */
	private final URLStreamHandler urlHandler;

	private ClientHTTPSSocket(String name, SSLSocketFactory socketFactory)
	{
		this.name = name;
		this.socketFactory = socketFactory;
		this.urlHandler = new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL u) throws IOException
			{
				// Opens the connection through a fresh URL with the default protocol handler, then
				// sets this instance's factory before anything is connected; plain http
				// connections are returned unchanged.
				URLConnection c = new URL(u.toExternalForm()).openConnection();
				if (c instanceof HttpsURLConnection)
					((HttpsURLConnection) c).setSSLSocketFactory(ClientHTTPSSocket.this.socketFactory);
				return c;
			}
		};
	}

	/**
	 * Creates the handler unless one with this name exists.
	 * 
	 * @param km key managers for client authentication, may be null
	 * @param tm trust managers, null for the JVM default trust
	 * @param crl server certificates listed here are refused, may be null
	 * @param ciphersuites comma separated cipher suites to enable, null or empty for the defaults
	 * @param tlsVersion SSLContext protocol, e.g. "TLSv1.2"; null or empty for "TLS"
	 */
	public static synchronized ClientHTTPSSocket initSSLHandlerIfNotKnwon(String name, KeyManager[] km, TrustManager[] tm, X509CRL crl, String ciphersuites, String tlsVersion)
			throws GeneralSecurityException
	{
		// An existing handler wins and the other arguments are ignored, so new key stores, a new
		// CRL or new suites for a name need delete first.
		ClientHTTPSSocket h = handlers.get(name);
		if (h != null)
			return h;
		// The CRL wrapping has to happen before ctx.init, because the context is built from the
		// trust managers it is given.
		if (crl != null)
			tm = withCrl(tm, crl);
		// A null or blank version falls back to "TLS"; a protocol the provider doesn't know fails
		// here with a GeneralSecurityException before anything is stored.
		SSLContext ctx = SSLContext.getInstance(tlsVersion == null || tlsVersion.trim().length() == 0 ? "TLS" : tlsVersion.trim());
		ctx.init(km, tm, null);
		SSLSocketFactory f = ctx.getSocketFactory();
		// Suites are filtered against what this factory supports, and the factory is wrapped only
		// when at least one remains; otherwise the provider defaults stay in force.
		String[] suites = enabled(f, ciphersuites);
		if (suites != null)
			f = new CipherSocketFactory(f, suites);
		h = new ClientHTTPSSocket(name, f);
		// Stored only after every step above has succeeded, so a failed setup leaves no entry
		// under the name.
		handlers.put(name, h);
		logger.info("ClientHTTPSSocket - SSL handler '" + name + "' created, protocol " + ctx.getProtocol() + ", CRL " + (crl != null) + ", cipher suites " + (suites == null ? "default" : Arrays.toString(suites)));
		return h;
	}

	/**
	 * @return the handler with this name, null if none is known
	 */
	public static synchronized ClientHTTPSSocket getSSLHandler(String name)
	{
		return handlers.get(name);
	}

	/**
	 * Forgets the handler with this name.
	 */
	public static synchronized void delete(String name)
	{
		handlers.remove(name);
	}

	public String getName()
	{
		return name;
	}

	public SSLSocketFactory getSSLSocketFactory()
	{
		return socketFactory;
	}

	/**
	 * @return a URL for the endpoint whose https connections use this handler
	 */
	public URL Connect(String endpoint) throws IOException
	{
		// With a null context the endpoint string is parsed on its own, and the resulting URL
		// opens its connections through urlHandler.
		return new URL(null, endpoint, urlHandler);
	}

	/** the configured suites the factory supports, null for the defaults */
	private static String[] enabled(SSLSocketFactory f, String ciphersuites)
	{
		if (ciphersuites == null || ciphersuites.trim().length() == 0)
			return null;
		List<String> supported = Arrays.asList(f.getSupportedCipherSuites());
		List<String> use = new ArrayList<String>();
		// Example: "a, ,b" where only b is supported gives [b]; the blank entry is dropped
		// silently and a is logged as unsupported.
		for (String s : ciphersuites.split(","))
		{
			if (supported.contains(s.trim()))
				use.add(s.trim());
			else if (s.trim().length() > 0)
				logger.warn("ClientHTTPSSocket - cipher suite not supported: " + s.trim());
		}
		// An all-unsupported list is treated like no configuration, so the factory is never
		// wrapped with an empty suite array.
		if (use.isEmpty())
		{
			logger.warn("ClientHTTPSSocket - none of the cipher suites '" + ciphersuites + "' is supported, the defaults are used");
			return null;
		}
		return use.toArray(new String[use.size()]);
	}

	/** wraps the X509 trust managers so that server certificates on the CRL are refused */
	private static TrustManager[] withCrl(TrustManager[] tm, final X509CRL crl) throws GeneralSecurityException
	{
		// With no trust managers given, the JVM default trust (a factory initialized with a null
		// KeyStore) is the one wrapped, so adding a CRL keeps the default trust.
		if (tm == null)
		{
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init((java.security.KeyStore) null);
			tm = f.getTrustManagers();
		}
		// The result keeps the input's length and order; managers that are not X509TrustManager
		// are copied through unchanged.
		TrustManager[] result = new TrustManager[tm.length];
		for (int i = 0; i < tm.length; i++)
		{
			if (!(tm[i] instanceof X509TrustManager))
			{
				result[i] = tm[i];
				continue;
			}
			final X509TrustManager inner = (X509TrustManager) tm[i];
			result[i] = new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					inner.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					// The normal chain check runs first, and its CertificateException propagates
					// unchanged.
					inner.checkServerTrusted(chain, authType);
					for (X509Certificate c : chain)
						new CertificateValidator().isRevoked(c, crl);
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return inner.getAcceptedIssuers();
				}
			};
		}
		return result;
	}

	/** enables the configured cipher suites on every socket */
	private static class CipherSocketFactory extends SSLSocketFactory
	{
		/**
		 * The factory from the SSLContext; every socket is created by it and then adjusted by set.
		 */
		private final SSLSocketFactory f;
		private final String[] suites;

		CipherSocketFactory(SSLSocketFactory f, String[] suites)
		{
			this.f = f;
			this.suites = suites;
		}

		/**
		 * Only SSLSocket instances get the suites; any other socket is returned as it is.
		 */
		private Socket set(Socket s)
		{
			if (s instanceof SSLSocket)
				((SSLSocket) s).setEnabledCipherSuites(suites);
			return s;
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			// Returns a copy, so callers cannot change the array that set applies to each socket.
			return suites.clone();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return f.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
		{
			// Sockets layered over an existing connection also go through set and get the same
			// suites.
			return set(f.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket() throws IOException
		{
			// An unconnected socket is adjusted now, so the suites are already in place when it
			// connects later.
			return set(f.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			return set(f.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return set(f.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return set(f.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return set(f.createSocket(address, port, localAddress, localPort));
		}
	}
}
