/*
 * Builds a server-side SSLContext from a code map. getServerContext reads the store settings,
 * turns each stored password into a char array through pwd and decryptPwd, and opens each store
 * file with load. It then initialises the key managers, plus the trust managers when a truststore
 * is set, and creates the context for the configured protocol. A missing keystore is an error,
 * while a missing truststore leaves trust to the JDK default.
 */
package com.lanbelor.netty.ssl;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * TLS settings of the proxy's servers (HL7 v2, SMTP), taken from the server's code map:
 * <ul>
 * <li><code>keystore</code>, <code>keystore_pass</code>, <code>keystoreType</code>: the server's
 * key (file; a relative path is taken below the configuration folder; type JKS, or PKCS12 for
 * .p12/.pfx files)</li>
 * <li><code>truststore</code>, <code>truststore_pass</code>: the trusted client certificates
 * (optional; without it the JDK's default trust is used)</li>
 * <li><code>tlsVersion</code>: the protocol of the context (default TLSv1.2)</li>
 * </ul>
 * Passwords may be stored as given or base64 encoded with the prefix "B64:" ({@link #decryptPwd}).
 */
public class ProxySSLContextFactory
{
	private static final Logger log = Logger.getLogger(ProxySSLContextFactory.class);

	/** prefix of a password stored base64 encoded */
	public static final String B64_PREFIX = "B64:";

	/**
	 * @return the password in clear: a value "B64:&lt;base64&gt;" decoded (UTF-8), any other value as
	 *         it is
	 */
	public static String decryptPwd(String pwd)
	{
		if (pwd != null && pwd.startsWith(B64_PREFIX))
			return new String(Base64.getDecoder().decode(pwd.substring(B64_PREFIX.length()).trim()), StandardCharsets.UTF_8);
		return pwd;
	}

	/**
	 * @return a server side TLS context with the key (and trust) of the configuration
	 */
	public static SSLContext getServerContext(CodeMap cfg) throws Exception
	{
		String ks = cfg.getCIValue("keystore", null);
		// A blank value counts as not set, so an empty keystore setting fails here rather than in
		// load.
		if (ks == null || ks.trim().length() == 0)
			throw new Exception("TLS of server " + cfg.getName() + ": no 'keystore' configured");
		// kmf.init uses this same password to open the store and to unlock its keys, so the key
		// entries must share the store password.
		char[] ksPwd = pwd(cfg.getCIValue("keystore_pass", ""));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(ks, cfg.getCIValue("keystoreType", null), ksPwd), ksPwd);

		TrustManagerFactory tmf = null;
		String ts = cfg.getCIValue("truststore", null);
		if (ts != null && ts.trim().length() > 0)
		{
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(ts, cfg.getCIValue("truststoreType", null), pwd(cfg.getCIValue("truststore_pass", ""))));
		}
		SSLContext ctx = SSLContext.getInstance(cfg.getCIValue("tlsVersion", "TLSv1.2"));
		// Null trust managers make SSLContext.init fall back to the JDK's default trust; the null
		// SecureRandom selects the default source of randomness.
		ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		log.info("TLS context of server " + cfg.getName() + ": " + ctx.getProtocol() + ", keystore " + ks + (ts != null ? ", truststore " + ts : ""));
		return ctx;
	}

	private static char[] pwd(String value)
	{
		String p = decryptPwd(value);
		// A null setting becomes an empty password rather than null.
		return p == null ? new char[0] : p.toCharArray();
	}

	private static KeyStore load(String path, String type, char[] pwd) throws Exception
	{
		File f = new File(path.trim());
		// A relative path is resolved through the code mapper, which receives the trimmed path
		// twice, instead of against the working directory.
		if (!f.isAbsolute())
			f = ProxyCodeMapper.instance().getPropFile(path.trim(), path.trim());
		if (type == null)
		{
			String n = f.getName().toLowerCase();
			// Without keystoreType only the file extension decides: "server.P12" gives PKCS12
			// because the name is lower-cased first, while "server.jks" or any other name gives
			// JKS.
			type = n.endsWith(".p12") || n.endsWith(".pfx") ? "PKCS12" : "JKS";
		}
		KeyStore store = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(f);
		try
		{
			store.load(in, pwd);
		}
		finally
		{
			// Closing in finally releases the file even when a wrong password or format makes load
			// throw.
			in.close();
		}
		return store;
	}
}
