/*
 * Holds the settings of one store container, each set once by the constructor and handed out by
 * the getters. Only the group link can change later, through setContainerGroup. toString builds a
 * one-line log form: it adds ", storage" only for storage containers and the group name only when
 * a group is set.
 */
package com.melvitro.archive.config.container;

/**
 * A store container: a folder (mount) the archive writes series folders into, with its name,
 * description, file location type (e.g. "LTS", "DD"), the disk space (MB) to keep free, whether it
 * takes new series (storage container) and the container group it belongs to (or null).
 */
public class StoreContainer {

	private final String seriesContainer;
	private final String seriesContainerName;
	private final String seriesContainerDsc;
	private final boolean storageContainer;
	private final String usedFlType;
	private final float reservedDiskSpace;
	/**
	 * The only field that is not final; it is null when the container belongs to no group, and
	 * toString checks for that before reading the group name.
	 */
	private StoreContainerGroup containerGroup;

	public StoreContainer(String seriesContainer, String seriesContainerName, String seriesContainerDsc,
			boolean storageContainer, String usedFlType, float reservedDiskSpace, StoreContainerGroup containerGroup) {
		this.seriesContainer = seriesContainer;
		this.seriesContainerName = seriesContainerName;
		this.seriesContainerDsc = seriesContainerDsc;
		this.storageContainer = storageContainer;
		this.usedFlType = usedFlType;
		this.reservedDiskSpace = reservedDiskSpace;
		this.containerGroup = containerGroup;
	}

	/** the folder (mount) of the container */
	public String getSeriesContainer() {
		return seriesContainer;
	}

	public String getSeriesContainerName() {
		return seriesContainerName;
	}

	public String getSeriesContainerDsc() {
		return seriesContainerDsc;
	}

	public boolean isStorageContainer() {
		return storageContainer;
	}

	public String getUsedFlType() {
		return usedFlType;
	}

	/** MB to keep free on the container's disk */
	public float getReservedDiskSpace() {
		return reservedDiskSpace;
	}

	public StoreContainerGroup getContainerGroup() {
		return containerGroup;
	}

	/**
	 * Replaces only this side of the link. The container is neither added to the new group's list
	 * nor removed from the old one, so StoreContainerGroup.addContainer must be called as well to
	 * keep both sides matching.
	 */
	public void setContainerGroup(StoreContainerGroup containerGroup) {
		this.containerGroup = containerGroup;
	}

	public String toString() {
		return "StoreContainer[" + seriesContainerName + ", " + seriesContainer + ", " + usedFlType
				+ (storageContainer ? ", storage" : "") + ", reserved=" + reservedDiskSpace
				+ (containerGroup != null ? ", group=" + containerGroup.getStoreContainerGroupName() : "") + "]";
	}
}
