/*
 * Loads platform settings from a class path properties file into an immutable object that lives
 * for the JVM's lifetime. instance() reads and parses the file on first use under the class lock;
 * later calls return the same object, and the getters only return the values fixed in the
 * constructor.
 */
package com.lanbelor.generalpurpose.utils.cfg;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * System-wide defaults of the platform, read once from the class path resource {@value #RESOURCE}:
 * SOAP connect and read timeouts (milliseconds), the text encoding, the HL7 encodings and the SSL
 * protocol.
 */
public class SSysCfgImpl
{
	public static final String RESOURCE = "ssyscfg.properties";

	private static final Logger logger = Logger.getLogger(SSysCfgImpl.class);
	/**
	 * Created lazily under the class lock by instance(); it stays null when loading fails, so the
	 * next call tries again.
	 */
	private static SSysCfgImpl instance = null;

	private final int soapConnectionTimeout;
	private final int soapReadTimeout;
	private final String encoding;
	private final String hl7Encoding;
	private final String hl7AlternateEncoding;
	private final String sslProtocol;

	private SSysCfgImpl(Properties p)
	{
		// The timeouts are mandatory: a missing or blank value reaches parseInt as null and throws
		// NumberFormatException, so instance() fails.
		soapConnectionTimeout = Integer.parseInt(get(p, "soapConnectionTimeout"));
		soapReadTimeout = Integer.parseInt(get(p, "soapReadTimeout"));
		// The string settings are optional; a missing or blank value is kept as null.
		encoding = get(p, "encoding");
		hl7Encoding = get(p, "hl7Encoding");
		hl7AlternateEncoding = get(p, "hl7AlternateEncoding");
		sslProtocol = get(p, "sslProtocol");
	}

	public static synchronized SSysCfgImpl instance()
	{
		// A missing resource is reported as IllegalStateException rather than an empty
		// configuration.
		if (instance == null)
		{
			Properties p = new Properties();
			InputStream in = SSysCfgImpl.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null)
				throw new IllegalStateException("settings file " + RESOURCE + " not found on the class path");
			try
			{
				p.load(in);
				in.close();
			} catch (IOException e)
			{
				throw new IllegalStateException("cannot read " + RESOURCE, e);
			}
			instance = new SSysCfgImpl(p);
			logger.info("read " + RESOURCE);
		}
		return instance;
	}

	/** @return the trimmed value, null if it is not set or empty */
	private static String get(Properties p, String key)
	{
		String v = p.getProperty(key);
		// Trimming means a value of only spaces counts as unset, and "  UTF-8 " yields "UTF-8".
		return (v == null || v.trim().length() == 0) ? null : v.trim();
	}

	/** @return the SOAP connect timeout in milliseconds */
	public int getSoapConnectionTimeout()
	{
		return soapConnectionTimeout;
	}

	/** @return the SOAP read timeout in milliseconds */
	public int getSoapReadTimeout()
	{
		return soapReadTimeout;
	}

	/** @return the Java name of the encoding of text the platform writes, e.g. "UTF-8" */
	public String getEncoding()
	{
		return encoding;
	}

	/** @return the Java name of the encoding of HL7 messages */
	public String getHL7Encoding()
	{
		return hl7Encoding;
	}

	/** @return the Java name of a second HL7 encoding announced in MSH-18, null if none */
	public String getHL7AlternateEncoding()
	{
		return hl7AlternateEncoding;
	}

	/** @return the SSL protocol for client connections, e.g. "TLSv1.2" */
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
}
