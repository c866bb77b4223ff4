/*
 * Describes one HL7 connection. The name, host and port are fixed at construction. The encryption
 * flag and cipher suites are set afterwards and independently, so a connection can be marked
 * encrypted with no suites set. toString shows only the flag, not the suites.
 */
package com.lanbelor.configuration.hl7.dataobjects;

/**
 * A network connection of an HL7 device: host name and port (for a web-service peer the URL in
 * place of the host name and port 0), and whether it is TLS encrypted with which cipher suites.
 */
public class HL7NetworkConnection
{
	private final String cn;
	private final String hl7Hostname;
	private final int hl7Port;
	private boolean hl7Encrypted = false;
	private String[] hl7CipherSuite = new String[0];

	public HL7NetworkConnection(String cn, String hl7Hostname, int hl7Port)
	{
		this.cn = cn;
		this.hl7Hostname = hl7Hostname;
		this.hl7Port = hl7Port;
	}

	public String getCN()
	{
		return cn;
	}

	public String getHL7Hostname()
	{
		return hl7Hostname;
	}

	/**
	 * @return the host name translated to its IP address, the host name itself if it cannot be
	 *         resolved
	 */
	public String getHL7HostnameTranslated()
	{
		try
		{
			// Resolved on every call; a name that cannot be resolved comes back unchanged instead
			// of causing a failure.
			return java.net.InetAddress.getByName(hl7Hostname).getHostAddress();
		} catch (java.net.UnknownHostException e)
		{
			return hl7Hostname;
		}
	}

	public int getHL7Port()
	{
		return hl7Port;
	}

	public boolean isHL7Encrypted()
	{
		return hl7Encrypted;
	}

	public void setHL7Encrypted(boolean hl7Encrypted)
	{
		this.hl7Encrypted = hl7Encrypted;
	}

	/**
	 * @return the TLS cipher suites, an empty array if none are set
	 */
	public String[] getHL7CipherSuite()
	{
		return hl7CipherSuite;
	}

	public void setHL7CipherSuite(String[] hl7CipherSuite)
	{
		// Null becomes an empty array, so the getter never returns null; any other array is stored
		// without a copy.
		this.hl7CipherSuite = hl7CipherSuite == null ? new String[0] : hl7CipherSuite;
	}

	public String toString()
	{
		return "HL7NetworkConnection " + cn + " " + hl7Hostname + ":" + hl7Port + (hl7Encrypted ? " TLS" : "");
	}
}
