/*
 * Holds one unchangeable HL7 v2 client setup that Hl7Send reads when it connects and fills MSH:
 * the device and network connection to open, and the receiving application and facility. The plain
 * getters return the values as configured. The translated getters run them through CfgMapper.rplc
 * on every call, so no result is cached. logSettings and toString only report the values.
 */
package com.melvitro.hl7.util.forwardQ;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Arrays;

/**
 * A configured HL7 v2 client connection: the local device (TLS key stores), the peer's network
 * connection and the receiving application and facility written into MSH-5 / MSH-6. The
 * "translated" values have the CfgMapper variables ($NAME) replaced.
 */
public class SpiritHL7ConnectionCfg
{
	private final HL7Device hl7Device;
	private final HL7NetworkConnection hl7Conn;
	private final String appName;
	private final String recFac;

	public SpiritHL7ConnectionCfg(HL7Device hl7Device, HL7NetworkConnection hl7Conn, String recApp, String recFac)
	{
		this.hl7Device = hl7Device;
		this.hl7Conn = hl7Conn;
		this.appName = recApp;
		this.recFac = recFac;
	}

	public HL7Device getHl7Device()
	{
		return hl7Device;
	}

	public HL7NetworkConnection getHl7Conn()
	{
		return hl7Conn;
	}

	/** @return the name of the configured connection (the common name of its network connection) */
	public String getConnCfgName()
	{
		// Without a network connection the name is null rather than an exception.
		return hl7Conn == null ? null : hl7Conn.getCN();
	}

	/** @return the receiving application (MSH-5) */
	public String getAppName()
	{
		return appName;
	}

	/** @return the receiving facility (MSH-6) */
	public String getRecFac()
	{
		return recFac;
	}

	public String getAppNameTranslated()
	{
		// A null value stays null instead of being passed to the mapper; the same holds for the
		// facility below.
		return appName == null ? null : CfgMapper.rplc(appName);
	}

	public String getRecFacTranslated()
	{
		return recFac == null ? null : CfgMapper.rplc(recFac);
	}

	public void logSettings(ArchiveLogMessage log)
	{
		// Requires a non-null network connection. The cipher suites are listed only when the
		// connection is encrypted, and a missing device prints as null.
		log.addInfo("  HL7Connection " + hl7Conn.getCN() + " -> " + hl7Conn.getHL7Hostname() + ":" + hl7Conn.getHL7Port()
				+ (hl7Conn.isHL7Encrypted() ? " TLS " + Arrays.toString(hl7Conn.getHL7CipherSuite()) : "") + ", recApp " + appName + ", recFac "
				+ recFac + ", device " + (hl7Device == null ? null : hl7Device.getName()));
	}

	public String toString()
	{
		return "SpiritHL7ConnectionCfg " + hl7Conn + " recApp " + appName + " recFac " + recFac;
	}
}
