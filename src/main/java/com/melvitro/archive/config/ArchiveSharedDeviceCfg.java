/*
 * Process-wide singleton holding the shared device configuration. Store containers, container
 * groups and SpaceKeeper settings are kept in insertion-ordered maps keyed by name, along with a
 * forward retry count. Loading adds entries one at a time, and each add rejects a name already
 * present. Readers get single entries or copies of the maps, so later changes do not show in a
 * copy they already hold. All map access is synchronized on the instance, and clear empties the
 * maps but keeps the retry count.
 */
package com.melvitro.archive.config;

import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.container.StoreContainerGroup;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The parts of the device configuration the archive's services share: store containers and
 * container groups by name, SpaceKeeper settings by container name, and the number of retries of
 * a forward order. Filled by {@link com.melvitro.archive.config.creator.DcmSrvCfgLoader}.
 */
public class ArchiveSharedDeviceCfg {

	private static final ArchiveSharedDeviceCfg instance = new ArchiveSharedDeviceCfg();

	/**
	 * Declared as HashMap but built as LinkedHashMap, so the copies the getters return keep the
	 * order in which entries were added.
	 */
	private final HashMap<String, StoreContainer> listStoreContainerCfg = new LinkedHashMap<String, StoreContainer>();
	private final HashMap<String, StoreContainerGroup> listStoreContainerGroupCfg = new LinkedHashMap<String, StoreContainerGroup>();
	private final HashMap<String, SpaceKeeperSettings> listSpaceKeeperConfig = new LinkedHashMap<String, SpaceKeeperSettings>();
	private int forwardManagerRetryCnt = 3;

	private ArchiveSharedDeviceCfg() {
	}

	public static ArchiveSharedDeviceCfg getInstance() {
		return instance;
	}

	public synchronized StoreContainer getStoreContainerCfg(String name) {
		return listStoreContainerCfg.get(name);
	}

	public synchronized HashMap<String, StoreContainer> getListStoreContainerCfg() {
		// Returns a new map on each call, so callers may change it without touching the shared
		// maps, although the StoreContainer objects inside are shared.
		return new LinkedHashMap<String, StoreContainer>(listStoreContainerCfg);
	}

	public synchronized StoreContainerGroup getStoreContainerGroupCfg(String name) {
		return listStoreContainerGroupCfg.get(name);
	}

	public synchronized HashMap<String, StoreContainerGroup> getListStoreContainerGroupCfg() {
		return new LinkedHashMap<String, StoreContainerGroup>(listStoreContainerGroupCfg);
	}

	/** SpaceKeeper settings by container name */
	public synchronized HashMap<String, SpaceKeeperSettings> getListSpaceKeeperConfig() {
		return new LinkedHashMap<String, SpaceKeeperSettings>(listSpaceKeeperConfig);
	}

	public synchronized void addToListStoreContainerCfg(StoreContainer sc) throws Exception {
		// Checks for duplicates by series container name: the first container under a name stays,
		// and a second add under that name throws.
		if (listStoreContainerCfg.containsKey(sc.getSeriesContainerName()))
			throw new Exception("ArchiveSharedDeviceCfg: store container configured twice: " + sc.getSeriesContainerName());
		listStoreContainerCfg.put(sc.getSeriesContainerName(), sc);
	}

	public synchronized void addToListStoreContainerGroupCfg(StoreContainerGroup gr) throws Exception {
		if (listStoreContainerGroupCfg.containsKey(gr.getStoreContainerGroupName()))
			throw new Exception("ArchiveSharedDeviceCfg: store container group configured twice: " + gr.getStoreContainerGroupName());
		listStoreContainerGroupCfg.put(gr.getStoreContainerGroupName(), gr);
	}

	public synchronized void addToListSpaceKeeperConfig(SpaceKeeperSettings s) throws Exception {
		// Keyed by the name of the container the settings use, which allows at most one
		// SpaceKeeper per container. The settings must have a used store container.
		String name = s.getUsedStoreContainer().getSeriesContainerName();
		if (listSpaceKeeperConfig.containsKey(name))
			throw new Exception("ArchiveSharedDeviceCfg: SpaceKeeper configured twice for container " + name);
		listSpaceKeeperConfig.put(name, s);
	}

	/** how often a failing forward order is retried before it counts as failed */
	public int getForwardManagerRetryCnt() {
		// Unlike the map methods, this is not synchronized. It holds 3 until set.
		return forwardManagerRetryCnt;
	}

	public void setForwardManagerRetryCnt(int forwardManagerRetryCnt) {
		this.forwardManagerRetryCnt = forwardManagerRetryCnt;
	}

	public synchronized void clear() {
		listStoreContainerCfg.clear();
		listStoreContainerGroupCfg.clear();
		listSpaceKeeperConfig.clear();
	}
}
