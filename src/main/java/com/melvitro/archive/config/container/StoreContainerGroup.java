/*
 * Holds a container group: its name, the child group name, the forward thread group and the member
 * containers. DcmSrvCfgLoader builds every group from its entry first, then turns each child name
 * into the child object with setChildContainerGroup. Until that second pass getChildContainerGroup
 * returns null.
 */
package com.melvitro.archive.config.container;

import java.util.ArrayList;

/**
 * A group of store containers. A group may name a child group its series are copied to (a
 * STORE_CONTAINER_FORWARD order, processed in the forward group threadGr).
 */
public class StoreContainerGroup {

	private final String storeContainerGroupName;
	private final String childContainerGroupName;
	private final String threadGr;
	private StoreContainerGroup childContainerGroup;
	private final ArrayList<StoreContainer> listContainers = new ArrayList<StoreContainer>();

	public StoreContainerGroup(String storeContainerGroupName, String childContainerGroupName, String threadGr) {
		this.storeContainerGroupName = storeContainerGroupName;
		// Null, blank and NO_CONTAINER_GROUP all become null, so callers only test for null; e.g.
		// " child " is stored as "child".
		this.childContainerGroupName = childContainerGroupName == null || childContainerGroupName.trim().length() == 0
				|| "NO_CONTAINER_GROUP".equals(childContainerGroupName) ? null : childContainerGroupName.trim();
		this.threadGr = threadGr;
	}

	public String getStoreContainerGroupName() {
		return storeContainerGroupName;
	}

	public String getChildContainerGroupName() {
		return childContainerGroupName;
	}

	public StoreContainerGroup getChildContainerGroup() {
		return childContainerGroup;
	}

	public void setChildContainerGroup(StoreContainerGroup childContainerGroup) {
		this.childContainerGroup = childContainerGroup;
	}

	/** forward group the copies to this group run in */
	public String getThreadGr() {
		return threadGr;
	}

	public ArrayList<StoreContainer> getListContainers() {
		return listContainers;
	}

	/**
	 * A container already in the list is skipped, so repeated calls add no duplicates.
	 * StoreContainer does not override equals, so this compares by identity.
	 */
	public void addContainer(StoreContainer sc) {
		if (!listContainers.contains(sc))
			listContainers.add(sc);
	}

	public String toString() {
		return storeContainerGroupName;
	}
}
