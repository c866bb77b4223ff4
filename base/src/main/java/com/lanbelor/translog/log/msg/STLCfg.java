/*
 * Keeps one mutable settings object per device name in a static map, so every STL of a device sees
 * the same settings.
 */
package com.lanbelor.translog.log.msg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the STLs of one device.
 */
public class STLCfg {

	private static final Map<String, STLCfg> cfgs = new ConcurrentHashMap<String, STLCfg>();

	/**
	 * volatile so that a change is seen by all threads writing records; the setting is off by
	 * default.
	 */
	private volatile boolean hl7v2XmlParser = false;

	/**
	 * @return the settings of the device (one instance per device)
	 */
	public static STLCfg forDevice(String device) {
		// computeIfAbsent creates at most one instance per name; a null device shares the entry of
		// the empty name.
		return cfgs.computeIfAbsent(device == null ? "" : device, d -> new STLCfg());
	}

	/**
	 * @return true: HL7 v2 contents are recorded XML encoded, false: pipe encoded
	 */
	public boolean isHl7v2XmlParser() {
		return hl7v2XmlParser;
	}

	public void setHl7v2XmlParser(boolean hl7v2XmlParser) {
		this.hl7v2XmlParser = hl7v2XmlParser;
	}
}
