/*
 * Configures a dispatcher adapter that has PIX connections but no XDS connections of its own, and
 * lists the forward domains it hands submissions to.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * A dispatcher adapter: an adapter (PIX connections ...) that hands a submission on to the XDS
 * repository adapters of its child HL7 forward domains.
 */
public class SpiritAdaNotifyDispatcher extends SpiritAdapter {

	private final SpiritHl7ForwardDomain[] childsHl7FwDomains;

	public SpiritAdaNotifyDispatcher(String adapterName, String sndAppName, String sndFacility, SpiritHL7ConnectionCfg pixQueryCfg,
			SpiritHL7ConnectionCfg pixFeedCfg, SpiritHl7ForwardDomain[] childsHl7FwDomains) {
		// Fixed base settings: asynchronous, one thread, no XDS or token configuration, and PIX
		// feeding only when a feed connection exists.
		super(adapterName, sndAppName, sndFacility, "", false, pixQueryCfg, pixFeedCfg, null, null, null, 1, null, false, pixFeedCfg != null);
		// Null becomes an empty array, so callers can loop over the result without a null check.
		this.childsHl7FwDomains = childsHl7FwDomains == null ? new SpiritHl7ForwardDomain[0] : childsHl7FwDomains;
	}

	public SpiritHl7ForwardDomain[] getChildsHl7FwDomains() {
		return childsHl7FwDomains;
	}
}
