/*
 * Settings of the resend adapter. It extends the base adapter with a data source, a remote
 * repository URL, a patient date filter, a link-group HL7 connection, forward groups and a retry
 * marker. The base part is fixed to an asynchronous adapter with one thread.
 */
package com.lanbelor.adapter.config;

import com.melvitro.cfg.DataSourceCfg;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that re-sends the documents of the PIX patients: where it reads them (data source),
 * the remote repository, which patients (domains, last-update date), the HL7 connection for the
 * link-group updates, the forward groups of its HL7 and XDS orders and the retry value that marks
 * its orders.
 */
public class SpiritResendAdapter extends SpiritAdapter {

	private final DataSourceCfg dsCfg;
	private final String remoteRepUrl;
	private final String lastUpdDateFilter;
	private final SpiritHL7ConnectionCfg pixLgUpdCfg;
	private final String threadGrHl7;
	private final String threadGrXDS;
	private final int usedRetryMarker;

	/**
	 * No argument is checked; null connections, filters and groups are stored as given.
	 */
	public SpiritResendAdapter(String adapterName, String sndAppName, String sndFacility, String institutionRplcStr,
			SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg, SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			BrineZaConnectionCfg xdsSourceCfg, com.lanbelor.adapter.xua.MXUADummyTokenCfg dummyTokenCfg, String filterDomains, boolean setNewHl7LastUpdTime,
			DataSourceCfg dsCfg, String remoteRepUrl, String lastUpdDateFilter, SpiritHL7ConnectionCfg pixLgUpdCfg, String threadGrHl7,
			String threadGrXDS, int usedRetryMarker) {
		// Fixed for every resend adapter: asynchronous, a single thread, and PIX feeding exactly
		// when a feed connection exists; all other base settings come from the caller.
		super(adapterName, sndAppName, sndFacility, institutionRplcStr, false, pixQueryCfg, pixFeedCfg, xdsConsumerCfg, xdsSourceCfg,
				dummyTokenCfg, 1, filterDomains, setNewHl7LastUpdTime, pixFeedCfg != null);
		this.dsCfg = dsCfg;
		this.remoteRepUrl = remoteRepUrl;
		this.lastUpdDateFilter = lastUpdDateFilter;
		this.pixLgUpdCfg = pixLgUpdCfg;
		this.threadGrHl7 = threadGrHl7;
		this.threadGrXDS = threadGrXDS;
		this.usedRetryMarker = usedRetryMarker;
	}

	/** data source of the PIX tables read, or null for the default */
	public DataSourceCfg getDsCfg() {
		return dsCfg;
	}

	public String getRemoteRepUrl() {
		return remoteRepUrl;
	}

	/** only patients updated since (yyyyMMdd...), or null */
	public String getLastUpdDateFilter() {
		return lastUpdDateFilter;
	}

	public SpiritHL7ConnectionCfg getPixLgUpdCfg() {
		return pixLgUpdCfg;
	}

	public String getThreadGrHl7() {
		return threadGrHl7;
	}

	public String getThreadGrXDS() {
		return threadGrXDS;
	}

	/** retry value the adapter's new orders carry until all are created */
	public int getUsedRetryMarker() {
		return usedRetryMarker;
	}
}
