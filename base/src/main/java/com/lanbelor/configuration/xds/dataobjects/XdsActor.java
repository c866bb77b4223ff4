/*
 * Holds the name and TLS key material shared by XDS consumer and source configurations; all fields
 * except the name are mutable and start null until set.
 */
package com.lanbelor.configuration.xds.dataobjects;

/**
 * Common part of the configured XDS actors: a name and, for https connections, the private key
 * store (client certificate) and the trusted certificates with their passwords.
 */
public abstract class XdsActor
{
	private final String name;
	/**
	 * Key store bytes are stored and returned as given, without copying.
	 */
	private byte[] xdsPrivateKeystore;
	private String xdsPrivateKeystorePassword;
	private byte[] xdsTrustedKeystore;
	private String xdsTrustedKeystorePassword;

	protected XdsActor(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getXdsPrivateKeystore()
	{
		return xdsPrivateKeystore;
	}

	public void setXdsPrivateKeystore(byte[] xdsPrivateKeystore)
	{
		this.xdsPrivateKeystore = xdsPrivateKeystore;
	}

	public String getXdsPrivateKeystorePassword()
	{
		return xdsPrivateKeystorePassword;
	}

	public void setXdsPrivateKeystorePassword(String xdsPrivateKeystorePassword)
	{
		this.xdsPrivateKeystorePassword = xdsPrivateKeystorePassword;
	}

	public byte[] getXdsTrustedKeystore()
	{
		return xdsTrustedKeystore;
	}

	public void setXdsTrustedKeystore(byte[] xdsTrustedKeystore)
	{
		this.xdsTrustedKeystore = xdsTrustedKeystore;
	}

	public String getXdsTrustedKeystorePassword()
	{
		return xdsTrustedKeystorePassword;
	}

	public void setXdsTrustedKeystorePassword(String xdsTrustedKeystorePassword)
	{
		this.xdsTrustedKeystorePassword = xdsTrustedKeystorePassword;
	}

	@Override
	public String toString()
	{
		// Shows only whether each key store is set, leaving out the key store bytes and both
		// passwords. Example: XdsSource[src1, privateKeystore true, trustedKeystore false].
		return getClass().getSimpleName() + "[" + name + ", privateKeystore " + (xdsPrivateKeystore != null) + ", trustedKeystore " + (xdsTrustedKeystore != null) + "]";
	}
}
