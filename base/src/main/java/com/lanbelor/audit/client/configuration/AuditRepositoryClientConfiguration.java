/*
 * Holds the audit repository settings that AuditTrail reads on every send. getInstance builds one
 * shared instance on first use from load, which merges the class path properties file with
 * audit.repository.* system properties. The Properties constructor applies defaults, normalizes
 * transport and format, and rejects unknown values; the setters can change an instance afterwards.
 */
package com.lanbelor.audit.client.configuration;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Where and how {@link com.lanbelor.audit.client.AuditTrail} sends audit messages: the audit
 * repository's host and port, the transport (UDP or TCP), the syslog format (RFC 5424 or RFC 3164)
 * and the syslog APP-NAME and HOSTNAME fields.
 * <p>
 * Read once from the class path resource {@value #RESOURCE}; a system property
 * "audit.repository.&lt;key&gt;" overrides the key of the file. Keys: host, port, transport,
 * format, appName, hostName, enabled.
 */
public class AuditRepositoryClientConfiguration {

	public static final String RESOURCE = "/auditRepositoryClient.properties";
	public static final String SYSTEM_PROPERTY_PREFIX = "audit.repository.";

	public static final String TRANSPORT_UDP = "UDP";
	public static final String TRANSPORT_TCP = "TCP";
	public static final String FORMAT_RFC5424 = "RFC5424";
	public static final String FORMAT_RFC3164 = "RFC3164";

	private static final Logger log = Logger.getLogger(AuditRepositoryClientConfiguration.class);
	/**
	 * Created lazily under the class lock of getInstance and never reset, so later changes to the
	 * file or to system properties are not seen.
	 */
	private static AuditRepositoryClientConfiguration instance;

	private String host;
	private int port;
	private String transport;
	private String format;
	private String appName;
	private String hostName;
	private boolean enabled;

	/**
	 * @return the configuration of this JVM, read on the first call
	 */
	public static synchronized AuditRepositoryClientConfiguration getInstance() {
		if (instance == null) {
			instance = new AuditRepositoryClientConfiguration(load());
			log.info("audit repository: " + instance);
		}
		return instance;
	}

	/**
	 * a configuration from the given properties (keys as in the resource file)
	 */
	public AuditRepositoryClientConfiguration(Properties p) {
		host = p.getProperty("host", "127.0.0.1");
		// A missing port defaults to 514; a non-numeric one throws NumberFormatException out of
		// the constructor.
		port = Integer.parseInt(p.getProperty("port", "514").trim());
		// Trimming and upper-casing let " tcp " match TCP; host, appName and hostName are taken as
		// written.
		transport = p.getProperty("transport", TRANSPORT_UDP).trim().toUpperCase();
		format = p.getProperty("format", FORMAT_RFC5424).trim().toUpperCase();
		appName = p.getProperty("appName", "Spirit-Audit");
		// No default here: null makes AuditTrail use the local host name.
		hostName = p.getProperty("hostName");
		// parseBoolean gives false for anything but "true" in any letter case, so a value such as
		// "yes" turns sending off.
		enabled = Boolean.parseBoolean(p.getProperty("enabled", "true").trim());
		if (!TRANSPORT_UDP.equals(transport) && !TRANSPORT_TCP.equals(transport))
			throw new IllegalArgumentException("audit repository transport must be UDP or TCP: " + transport);
		if (!FORMAT_RFC5424.equals(format) && !FORMAT_RFC3164.equals(format))
			throw new IllegalArgumentException("audit repository format must be RFC5424 or RFC3164: " + format);
	}

	private static Properties load() {
		Properties p = new Properties();
		try (InputStream in = AuditRepositoryClientConfiguration.class.getResourceAsStream(RESOURCE)) {
			// A missing file only warns and a read error is only logged, so the defaults and
			// system properties still apply.
			if (in != null) p.load(in);
			else log.warn("no " + RESOURCE + " on the class path, using defaults");
		} catch (Exception e) {
			log.error("unable to read " + RESOURCE, e);
		}
		// Runs after the file so that a system property wins: audit.repository.port=6514 sets key
		// port to 6514.
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(SYSTEM_PROPERTY_PREFIX))
				p.setProperty(key.substring(SYSTEM_PROPERTY_PREFIX.length()), System.getProperty(key));
		}
		return p;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** @return "UDP" or "TCP" */
	public String getTransport() {
		return transport;
	}

	/**
	 * Setters store values as given, without the constructor's trimming, upper-casing or checks.
	 */
	public void setTransport(String transport) {
		this.transport = transport;
	}

	/** @return "RFC5424" or "RFC3164" */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/** @return the syslog HOSTNAME, null for the local host name */
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/** @return false if audit messages are not sent */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String toString() {
		return transport + " " + host + ":" + port + " " + format + (enabled ? "" : " (disabled)");
	}
}
