/*
 * Carries the address of a remote application entity, fixed at construction; isTLS chooses between
 * a plain and a TLS connection from the cipher suite list alone.
 */
package com.lanbelor.dicom.service.cfg;

/**
 * Address of a DICOM application entity for the DICOM service library: AE title, host, port and
 * TLS cipher suites (null or empty for a plain connection).
 */
public class AEDataBase {

	private final String aet;
	private final String hostName;
	private final int port;
	private final String[] cipherSuites;

	public AEDataBase(String aet, String hostName, int port, String[] cipherSuites) {
		this.aet = aet;
		this.hostName = hostName;
		this.port = port;
		// The array is kept as passed, so later changes the caller makes to it show through
		// getCipherSuites and isTLS.
		this.cipherSuites = cipherSuites;
	}

	public String getAet() {
		return aet;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	public boolean isTLS() {
		return cipherSuites != null && cipherSuites.length > 0;
	}

	public String toString() {
		// Leaves out the cipher suites, e.g. STORESCP@host:104.
		return aet + "@" + hostName + ":" + port;
	}
}
