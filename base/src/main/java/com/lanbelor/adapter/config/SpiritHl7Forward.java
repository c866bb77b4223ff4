/*
 * Describes one HL7 forward rule: the connection and message type it applies to, the names of the
 * target connections and the forward group. Values are stored as given, and the rule is logged
 * through its toString summary.
 */
package com.lanbelor.adapter.config;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * An HL7 forward: messages of a type received on an HL7 connection are forwarded to other HL7
 * connections (through forward group threadGr).
 */
public class SpiritHl7Forward {

	private final String name;
	private final String hl7ConName;
	private final String hl7MsgType;
	private final String[] destinations;
	private final String threadGr;

	public SpiritHl7Forward(String name, String hl7ConName, String hl7MsgType, String[] destinations, String threadGr) {
		this.name = name;
		this.hl7ConName = hl7ConName;
		this.hl7MsgType = hl7MsgType;
		// Null destinations become an empty array, which keeps both the getter and the String.join
		// in toString free of null checks.
		this.destinations = destinations == null ? new String[0] : destinations;
		this.threadGr = threadGr;
	}

	public String getName() {
		return name;
	}

	public String getHl7ConName() {
		return hl7ConName;
	}

	public String getHl7MsgType() {
		return hl7MsgType;
	}

	public String[] getDestinations() {
		return destinations;
	}

	public String getThreadGr() {
		return threadGr;
	}

	public void logSettings(ArchiveLogMessage log) {
		log.addFinest(toString());
	}

	public String toString() {
		// Destinations are joined with commas, so {"A","B"} prints as "-> A,B".
		return "SpiritHl7Forward[" + name + ", " + hl7ConName + "/" + hl7MsgType + " -> " + String.join(",", destinations) + "]";
	}
}
