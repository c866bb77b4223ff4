/*
 * Immutable settings of one adapter, passed in a single constructor and read back through getters;
 * subclasses fix some of the values for their kind of adapter. The HL7 connections, XDS
 * connections and token configuration may each be null where an adapter does not use them.
 * logSettings writes the toString summary at the finest level.
 */
package com.lanbelor.adapter.config;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * Configuration of an EHR adapter of the archive: its name, the sending application and facility
 * of its HL7 messages, whether it runs synchronously, the HL7 connections of PIX query and PIX
 * feed, the XDS consumer (registry) and source (repository) connections, and its processing
 * settings.
 */
public class SpiritAdapter {

	private final String adapterName;
	private final String sndAppName;
	private final String sndFacility;
	private final String institutionRplcStr;
	private final boolean syncAdapter;
	private final SpiritHL7ConnectionCfg pixQueryCfg;
	private final SpiritHL7ConnectionCfg pixFeedCfg;
	private final SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg;
	private final BrineZaConnectionCfg xdsSourceCfg;
	private final com.lanbelor.adapter.xua.MXUADummyTokenCfg dummyTokenCfg;
	private final int threadCnt;
	private final String filterDomains;
	private final boolean setNewHl7LastUpdTime;
	/**
	 * Both subclasses shown set this to true exactly when a PIX feed connection is given.
	 */
	private final boolean feedPix;

	/**
	 * Every argument is stored as given, with no checks or defaults, so nulls and a zero thread
	 * count pass through unchanged.
	 */
	public SpiritAdapter(String adapterName, String sndAppName, String sndFacility, String institutionRplcStr,
			boolean syncAdapter, SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg, BrineZaConnectionCfg xdsSourceCfg, com.lanbelor.adapter.xua.MXUADummyTokenCfg dummyTokenCfg,
			int threadCnt, String filterDomains, boolean setNewHl7LastUpdTime, boolean feedPix) {
		this.adapterName = adapterName;
		this.sndAppName = sndAppName;
		this.sndFacility = sndFacility;
		this.institutionRplcStr = institutionRplcStr;
		this.syncAdapter = syncAdapter;
		this.pixQueryCfg = pixQueryCfg;
		this.pixFeedCfg = pixFeedCfg;
		this.xdsConsumerCfg = xdsConsumerCfg;
		this.xdsSourceCfg = xdsSourceCfg;
		this.dummyTokenCfg = dummyTokenCfg;
		this.threadCnt = threadCnt;
		this.filterDomains = filterDomains;
		this.setNewHl7LastUpdTime = setNewHl7LastUpdTime;
		this.feedPix = feedPix;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getSndAppName() {
		return sndAppName;
	}

	public String getSndFacility() {
		return sndFacility;
	}

	/** text the institution names of documents are replaced by, or "" */
	public String getInstitutionRplcStr() {
		return institutionRplcStr;
	}

	public boolean isSyncAdapter() {
		return syncAdapter;
	}

	public SpiritHL7ConnectionCfg getPixQueryCfg() {
		return pixQueryCfg;
	}

	public SpiritHL7ConnectionCfg getPixFeedCfg() {
		return pixFeedCfg;
	}

	public SpiritXdsConsumerRegistryConnectionCfg getXdsConsumerCfg() {
		return xdsConsumerCfg;
	}

	public BrineZaConnectionCfg getXdsSourceCfg() {
		return xdsSourceCfg;
	}

	public com.lanbelor.adapter.xua.MXUADummyTokenCfg getDummyTokenCfg() {
		return dummyTokenCfg;
	}

	public int getThreadCnt() {
		return threadCnt;
	}

	/** patient ID domains the adapter handles, comma separated (null or empty: all) */
	public String getFilterDomains() {
		return filterDomains;
	}

	public boolean isSetNewHl7LastUpdTime() {
		return setNewHl7LastUpdTime;
	}

	public boolean isFeedPix() {
		return feedPix;
	}

	public void logSettings(ArchiveLogMessage log) {
		log.addFinest(toString());
	}

	/**
	 * Connections appear only as true or false for presence, and the token, domain filter,
	 * institution text and update-time flag are left out, so the line names no URLs or hosts.
	 */
	public String toString() {
		return getClass().getSimpleName() + "[" + adapterName + ", sndApp=" + sndAppName + ", sndFac=" + sndFacility + ", sync="
				+ syncAdapter + ", pixQuery=" + (pixQueryCfg != null) + ", pixFeed=" + (pixFeedCfg != null) + ", xdsConsumer="
				+ (xdsConsumerCfg != null) + ", xdsSource=" + (xdsSourceCfg != null) + ", threads=" + threadCnt + "]";
	}
}
