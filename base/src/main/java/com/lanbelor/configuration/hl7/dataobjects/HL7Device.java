/*
 * Holds one HL7 device. Its name and description are fixed, connections are appended, and the
 * remaining settings are plain fields with setters. Array settings pass through nn, so they start
 * empty and stay non-null even when set to null. Key stores and their passwords stay null until
 * set. Getters return the stored arrays themselves, not copies.
 */
package com.lanbelor.configuration.hl7.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * An HL7 device: an application that sends or receives HL7 messages on its network connections,
 * with the HL7 versions, message types and character sets it supports and the key stores for its
 * TLS connections.
 */
public class HL7Device
{
	private final String name;
	private final String description;
	private final List<HL7NetworkConnection> networkConnections = new ArrayList<HL7NetworkConnection>();
	/**
	 * Empty by default; through nn, this and the other string arrays never hold null.
	 */
	private String[] hl7Version = new String[0];
	private boolean hl7AuditLog = false;
	private String[] hl7MessageTypes = new String[0];
	private String[] hl7SupportedCharset = new String[0];
	private boolean hl7XMLMessages = false;
	/**
	 * Raw key store bytes, with their password in the next field; both stay null until set.
	 */
	private byte[] hl7TrustedKeystore = null;
	private String hl7TrustedKeystorePassword = null;
	private byte[] hl7PrivateKeystore = null;
	private String hl7PrivateKeystorePassword = null;

	public HL7Device(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public void addNetworkConnection(HL7NetworkConnection connection)
	{
		networkConnections.add(connection);
	}

	public HL7NetworkConnection[] getNetworkConnectionList()
	{
		// Builds a new array on each call, in the order the connections were added.
		return networkConnections.toArray(new HL7NetworkConnection[networkConnections.size()]);
	}

	public String[] getHL7Version()
	{
		return hl7Version;
	}

	public void setHL7Version(String[] hl7Version)
	{
		// setHL7Version(null) stores an empty array, so getHL7Version never returns null.
		this.hl7Version = nn(hl7Version);
	}

	public boolean isHL7AuditLog()
	{
		return hl7AuditLog;
	}

	public void setHL7AuditLog(boolean hl7AuditLog)
	{
		this.hl7AuditLog = hl7AuditLog;
	}

	/**
	 * @return the accepted message types, e.g. "ADT_A01" or "ORM_*"
	 */
	public String[] getHL7MessageTypes()
	{
		return hl7MessageTypes;
	}

	public void setHL7MessageTypes(String[] hl7MessageTypes)
	{
		this.hl7MessageTypes = nn(hl7MessageTypes);
	}

	public String[] getHL7SupportedCharset()
	{
		return hl7SupportedCharset;
	}

	public void setHL7SupportedCharset(String[] hl7SupportedCharset)
	{
		this.hl7SupportedCharset = nn(hl7SupportedCharset);
	}

	public boolean isHL7XMLMessages()
	{
		return hl7XMLMessages;
	}

	public void setHL7XMLMessages(boolean hl7XMLMessages)
	{
		this.hl7XMLMessages = hl7XMLMessages;
	}

	public byte[] getHL7TrustedKeystore()
	{
		return hl7TrustedKeystore;
	}

	public void setHL7TrustedKeystore(byte[] hl7TrustedKeystore)
	{
		this.hl7TrustedKeystore = hl7TrustedKeystore;
	}

	public String getHL7TrustedKeystorePassword()
	{
		return hl7TrustedKeystorePassword;
	}

	public void setHL7TrustedKeystorePassword(String hl7TrustedKeystorePassword)
	{
		this.hl7TrustedKeystorePassword = hl7TrustedKeystorePassword;
	}

	public byte[] getHL7PrivateKeystore()
	{
		return hl7PrivateKeystore;
	}

	public void setHL7PrivateKeystore(byte[] hl7PrivateKeystore)
	{
		this.hl7PrivateKeystore = hl7PrivateKeystore;
	}

	public String getHL7PrivateKeystorePassword()
	{
		return hl7PrivateKeystorePassword;
	}

	public void setHL7PrivateKeystorePassword(String hl7PrivateKeystorePassword)
	{
		this.hl7PrivateKeystorePassword = hl7PrivateKeystorePassword;
	}

	/**
	 * Shared null guard for the array setters: null becomes a fresh empty array, and anything else
	 * is kept as given.
	 */
	private static String[] nn(String[] s)
	{
		return s == null ? new String[0] : s;
	}

	public String toString()
	{
		// Prints the connections but leaves out the key stores and passwords.
		return "HL7Device " + name + " (" + description + ") " + networkConnections;
	}
}
