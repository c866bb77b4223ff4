/*
 * Holds the data of one AE. The AE title is fixed, the display name defaults to the title, and the
 * cipher suites are never null, so isTLS just tests the length. AeDataMap hands out shared
 * instances, so a setter changes what every holder of that AEData sees.
 */
package config;

import java.util.Arrays;

/**
 * What is known of a DICOM application entity the archive talks to: AE title, host and port,
 * TLS (cipher suites, the SSL settings to use), its patient ID domain, display name and the mail
 * addresses store notifications go to. Kept in {@link AeDataMap}.
 */
public class AEData {

	private final String aet;
	private String hostName;
	private int port;
	/**
	 * An empty array means a plain connection, and the constructor and setter keep it non-null.
	 */
	private String[] cipherSuites = new String[0];
	private String sslSettingsReference;
	private String domain;
	private String displayname;
	private String[] emails;
	private String[] txtEmails;

	public AEData(String aet, String hostName, int port) {
		this.aet = aet;
		this.hostName = hostName;
		this.port = port;
		// The display name starts as the AE title.
		this.displayname = aet;
	}

	public String getAet() {
		return aet;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** True if the AE is reached over TLS (cipher suites are set). */
	public boolean isTLS() {
		return cipherSuites.length > 0;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	/** The cipher suites separated by commas, "" for a plain connection. */
	public String getCipherSuitesAsString() {
		// E.g. {"A","B"} gives "A,B", and an empty array gives "".
		return String.join(",", cipherSuites);
	}

	public void setCipherSuites(String[] cipherSuites) {
		// A null is turned into an empty array; a non-null array is kept by reference, so later
		// changes to the caller's array show here.
		this.cipherSuites = cipherSuites == null ? new String[0] : cipherSuites;
	}

	/** Name of the SSL settings (key and trust store) used to reach this AE, or null for the default. */
	public String getSslSettingsReference() {
		return sslSettingsReference;
	}

	public void setSslSettingsReference(String sslSettingsReference) {
		this.sslSettingsReference = sslSettingsReference;
	}

	/** Patient ID domain (issuer of patient ID) of the AE, or null. */
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		// A null resets the name to the AE title, so it is never null.
		this.displayname = displayname == null ? aet : displayname;
	}

	/** Addresses of HTML store notification mails, or null. */
	public String[] getEmails() {
		return emails;
	}

	public void setEmails(String[] emails) {
		this.emails = emails;
	}

	/** Addresses of text store notification mails, or null. */
	public String[] getTxtEmails() {
		return txtEmails;
	}

	public void setTxtEmails(String[] txtEmails) {
		this.txtEmails = txtEmails;
	}

	public String toString() {
		// Shows the address, TLS suites and domain only; the display name and mail addresses are
		// left out.
		return "AEData[" + aet + "@" + hostName + ":" + port + (isTLS() ? " TLS " + Arrays.toString(cipherSuites) : "")
				+ (domain != null ? ", domain=" + domain : "") + "]";
	}
}
