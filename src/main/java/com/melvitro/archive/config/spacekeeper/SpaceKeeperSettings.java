/*
 * Holds the SpaceKeeper settings of one store container as plain fields with getters and setters.
 * Only the mail address setters and setNightlyCheck change what they are given before storing it;
 * every other setter stores its value unchecked.
 */
package com.melvitro.archive.config.spacekeeper;

import com.melvitro.archive.config.container.StoreContainer;

/**
 * SpaceKeeper settings of one store container: low and high water (MB used), mail addresses for
 * the low water, high water and clean reports, the nightly slot in which already the low water
 * mark starts cleaning, and whether the container may be cleaned at all. The last disk figures
 * (MB) measured are kept here too.
 */
public class SpaceKeeperSettings {

	/**
	 * Set once in the constructor. toString reads its series container name, so it must not be
	 * null when toString is called.
	 */
	private final StoreContainer usedStoreContainer;
	private float lowWater;
	private float highWater;
	/**
	 * The three address arrays start empty and their setters turn null into a new empty array, so
	 * the getters never return null. A non-null array passed in is stored as is.
	 */
	private String[] lowWaterEMails = new String[0];
	private String[] highWaterEMails = new String[0];
	private String[] cleanReportEMails = new String[0];
	private boolean useNightlyCheck;
	/**
	 * Hours and minutes of the nightly slot stay 0 until setNightlyCheck parses a value.
	 * useNightlyCheck is a separate switch with its own setter.
	 */
	private int nightlyCheckStartHour, nightlyCheckStartMin, nightlyCheckEndHour, nightlyCheckEndMin;
	private boolean noDelete;
	/**
	 * Last measured disk figures, only stored and returned here.
	 */
	private float diskFree, diskUsed, diskSize;

	public SpaceKeeperSettings(StoreContainer usedStoreContainer) {
		this.usedStoreContainer = usedStoreContainer;
	}

	public StoreContainer getUsedStoreContainer() {
		return usedStoreContainer;
	}

	public float getLowWater() {
		return lowWater;
	}

	public void setLowWater(float lowWater) {
		this.lowWater = lowWater;
	}

	public float getHighWater() {
		return highWater;
	}

	public void setHighWater(float highWater) {
		this.highWater = highWater;
	}

	public String[] getLowWaterEMails() {
		return lowWaterEMails;
	}

	public void setLowWaterEMails(String[] m) {
		this.lowWaterEMails = m == null ? new String[0] : m;
	}

	public String[] getHighWaterEMails() {
		return highWaterEMails;
	}

	public void setHighWaterEMails(String[] m) {
		this.highWaterEMails = m == null ? new String[0] : m;
	}

	public String[] getCleanReportEMails() {
		return cleanReportEMails;
	}

	public void setCleanReportEMails(String[] m) {
		this.cleanReportEMails = m == null ? new String[0] : m;
	}

	public boolean isUseNightlyCheck() {
		return useNightlyCheck;
	}

	public void setUseNightlyCheck(boolean useNightlyCheck) {
		this.useNightlyCheck = useNightlyCheck;
	}

	public int getNightlyCheckStartHour() {
		return nightlyCheckStartHour;
	}

	public int getNightlyCheckStartMin() {
		return nightlyCheckStartMin;
	}

	public int getNightlyCheckEndHour() {
		return nightlyCheckEndHour;
	}

	public int getNightlyCheckEndMin() {
		return nightlyCheckEndMin;
	}

	/** sets the nightly slot from "HH:MM" texts */
	public void setNightlyCheck(String start, String end) {
		// A text is parsed only if it holds a colon after its first character; otherwise that half
		// of the slot keeps its old values. Example: " 22 : 30" gives hour 22 and minute 30, since
		// both parts are trimmed. Ranges are not checked, so "25:99" is stored as given. For
		// "22:xx" the hour 22 is stored before the minute parse throws NumberFormatException.
		if (start != null && start.indexOf(':') > 0) {
			nightlyCheckStartHour = Integer.parseInt(start.substring(0, start.indexOf(':')).trim());
			nightlyCheckStartMin = Integer.parseInt(start.substring(start.indexOf(':') + 1).trim());
		}
		// The end time is parsed the same way but on its own, so a null or colon-less end leaves
		// the end values unchanged while the start is still set.
		if (end != null && end.indexOf(':') > 0) {
			nightlyCheckEndHour = Integer.parseInt(end.substring(0, end.indexOf(':')).trim());
			nightlyCheckEndMin = Integer.parseInt(end.substring(end.indexOf(':') + 1).trim());
		}
	}

	public boolean isNoDelete() {
		return noDelete;
	}

	public void setNoDelete(boolean noDelete) {
		this.noDelete = noDelete;
	}

	public float getDiskFree() {
		return diskFree;
	}

	public void setDiskFree(float diskFree) {
		this.diskFree = diskFree;
	}

	public float getDiskUsed() {
		return diskUsed;
	}

	public void setDiskUsed(float diskUsed) {
		this.diskUsed = diskUsed;
	}

	public float getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(float diskSize) {
		this.diskSize = diskSize;
	}

	public String toString() {
		return "SpaceKeeperSettings[" + usedStoreContainer.getSeriesContainerName() + ", low=" + lowWater + ", high="
				+ highWater + (noDelete ? ", noDelete" : "") + "]";
	}
}
