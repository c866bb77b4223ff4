/*
 * Links a named forward domain to the repository adapter configuration that takes its submissions.
 */
package com.lanbelor.adapter.config;

/**
 * An HL7 forward domain: the patient ID domains (comma separated) whose submissions go to an XDS
 * repository adapter.
 */
public class SpiritHl7ForwardDomain {

	private final String name;
	private final String domainID;
	private final SpiritXdsRepAdapterCfg repAdaCfg;

	public SpiritHl7ForwardDomain(String name, String domainID, SpiritXdsRepAdapterCfg repAdaCfg) {
		this.name = name;
		this.domainID = domainID;
		this.repAdaCfg = repAdaCfg;
	}

	public String getName() {
		return name;
	}

	public String getDomainID() {
		return domainID;
	}

	public SpiritXdsRepAdapterCfg getRepAdaCfg() {
		return repAdaCfg;
	}

	public String toString() {
		// Prints only the linked adapter's name, or "null" when no adapter is linked, so toString
		// never fails on a missing link.
		return "SpiritHl7ForwardDomain[" + name + ", " + domainID + " -> " + (repAdaCfg == null ? null : repAdaCfg.getName()) + "]";
	}
}
