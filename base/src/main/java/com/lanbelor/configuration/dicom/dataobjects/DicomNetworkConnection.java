/*
 * Describes one network connection. The name and host are fixed, the port and installed flag are
 * set after construction, and cipher suites are appended one at a time. An empty suite list marks
 * a plain connection, and toString adds the TLS part only when suites are present.
 */
package com.lanbelor.configuration.dicom.dataobjects;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A network connection of a DICOM device (DICOM object class dicomNetworkConnection): host name,
 * port, whether it is installed, and the TLS cipher suites (none for a plain connection).
 */
public class DicomNetworkConnection
{
	private final String cn;
	private final String dicomHostname;
	/**
	 * 0 until setDicomPort is called.
	 */
	private int dicomPort = 0;
	private boolean dicomInstalled = false;
	private final List<String> dicomTLSCipherSuite = new ArrayList<String>();

	public DicomNetworkConnection(String cn, String dicomHostname)
	{
		this.cn = cn;
		this.dicomHostname = dicomHostname;
	}

	public String getCN()
	{
		return cn;
	}

	public String getDicomHostname()
	{
		return dicomHostname;
	}

	/**
	 * @return the host name translated to its IP address (the address to listen or connect on);
	 *         the host name itself if it cannot be resolved
	 */
	public String getDicomHostnameTranslated()
	{
		try
		{
			return InetAddress.getByName(dicomHostname).getHostAddress();
		} catch (UnknownHostException e)
		{
			// An unresolvable name is returned unchanged instead of failing, so callers get usable
			// text either way.
			return dicomHostname;
		}
	}

	public int getDicomPort()
	{
		return dicomPort;
	}

	public void setDicomPort(int dicomPort)
	{
		this.dicomPort = dicomPort;
	}

	public boolean isDicomInstalled()
	{
		return dicomInstalled;
	}

	public void setDicomInstalled(boolean dicomInstalled)
	{
		this.dicomInstalled = dicomInstalled;
	}

	/**
	 * @return the TLS cipher suites, an empty array for a plain connection
	 */
	public String[] getDicomTLSCipherSuite()
	{
		// Returns a new array, so suites can be added only through addDicomTLSCipherSuite.
		return dicomTLSCipherSuite.toArray(new String[dicomTLSCipherSuite.size()]);
	}

	public void addDicomTLSCipherSuite(String cipherSuite)
	{
		dicomTLSCipherSuite.add(cipherSuite);
	}

	public String toString()
	{
		return "NetworkConnection " + cn + " " + dicomHostname + ":" + dicomPort + (dicomTLSCipherSuite.isEmpty() ? "" : " TLS " + dicomTLSCipherSuite);
	}
}
