/*
 * Holds the process-wide client for the configuration directory. getInstance rebuilds it whenever
 * the system property changes, and getPool opens the shared pool lazily. The LdapConnection views
 * run every operation through getPool, so a closed pool is reopened on their next call.
 */
package com.lanbelor.ldap.connection;

import com.lanbelor.ldap.connection.module.LdapConnection;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;

import org.apache.log4j.Logger;

/**
 * Client of the configuration directory. The directory is named by one LDAP URL, the system
 * property {@value #URL_PROPERTY} (default {@value #DEFAULT_URL}): host and port of the server and,
 * as its base DN, the organization root under which all configuration lives. The client keeps one
 * pool of connections to that server, opened on first use; {@link #getLdapConnection()} hands out
 * views on it.
 */
public class LdapConnectionClient
{
	public static final String URL_PROPERTY = "spirit.ldap.url";
	public static final String DEFAULT_URL = "ldap://127.0.0.1:10389/o=spirit";

	private static final Logger logger = Logger.getLogger(LdapConnectionClient.class);
	/**
	 * The one shared client; replaced only inside the synchronized getInstance.
	 */
	private static LdapConnectionClient instance = null;

	private final String configuredUrl;
	private final LDAPURL url;
	private LDAPConnectionPool pool = null;

	private LdapConnectionClient(String configuredUrl, LDAPURL url)
	{
		this.configuredUrl = configuredUrl;
		this.url = url;
	}

	/**
	 * @return the client for the directory named by the system property {@value #URL_PROPERTY};
	 *         a new client (and pool) if the property was changed since the last call
	 */
	public static synchronized LdapConnectionClient getInstance()
	{
		String s = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		// The property string is compared as written, so the same URL spelled differently also
		// makes a new client.
		if (instance == null || !instance.configuredUrl.equals(s))
		{
			// The old pool is closed, but views already handed out keep the old client, whose
			// getPool then opens a fresh pool for them.
			if (instance != null)
				instance.close();
			try
			{
				instance = new LdapConnectionClient(s, new LDAPURL(s));
			} catch (LDAPException e)
			{
				// A malformed URL fails here, before any connection is tried; the previous
				// instance stays closed, and the next call tries the property again.
				throw new IllegalArgumentException("invalid LDAP URL in system property " + URL_PROPERTY + ": " + s, e);
			}
			logger.info("configuration directory " + s);
		}
		return instance;
	}

	/**
	 * @return a new connection view whose organization root and base DN are the base DN of the
	 *         directory URL; the server is contacted only when it is used
	 */
	public LdapConnection getLdapConnection()
	{
		// With the default URL this gives o=spirit.
		return new LdapConnection(this, url.getBaseDN().toString());
	}

	/**
	 * @return the connection pool, opened on the first call
	 */
	public synchronized LDAPConnectionPool getPool() throws LDAPException
	{
		if (pool == null || pool.isClosed())
		{
			// ldaps and other schemes are refused with NOT_SUPPORTED at first use, not when the
			// client is made.
			if (!url.getScheme().equals("ldap"))
				throw new LDAPException(ResultCode.NOT_SUPPORTED, "only ldap:// URLs are supported: " + url);
			// This connects right away, so an unreachable server throws LDAPException here and no
			// pool is kept.
			LDAPConnection con = new LDAPConnection(url.getHost(), url.getPort());
			// Starts with that one connection and grows to at most 10.
			pool = new LDAPConnectionPool(con, 1, 10);
			pool.setRetryFailedOperationsDueToInvalidConnections(true);
			logger.info("connected to configuration directory " + url);
		}
		return pool;
	}

	/**
	 * Closes the pool's connections; the next use opens a new pool.
	 */
	public synchronized void close()
	{
		if (pool != null)
			pool.close();
		pool = null;
	}

	public String getUrl()
	{
		return url.toString();
	}
}
