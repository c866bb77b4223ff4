/*
 * Names the action that a log message or log event belongs to. The constants cover the archive
 * services, and other code creates its own instances through the public constructor. An Action
 * holds only its name, which toString returns so that it appears directly in log text.
 */
package com.melvitro.log.base;

/**
 * The action a log message ({@link com.melvitro.archive.log.ArchiveLogMessage}) or a log event
 * is written for. The archive services use the constants, all others name their action.
 */
public class Action {

	/**
	 * Each constant's name equals its field name, e.g. CSTORE has the name "CSTORE".
	 */
	public static final Action CECHO = new Action("CECHO");
	public static final Action CSTORE = new Action("CSTORE");
	public static final Action MPPS_NCREATE = new Action("MPPS_NCREATE");
	public static final Action MPPS_NSET = new Action("MPPS_NSET");
	public static final Action STGCMT_NACTION = new Action("STGCMT_NACTION");
	public static final Action STGCMT_NEVENT_REPORT = new Action("STGCMT_NEVENT_REPORT");
	public static final Action ScNotification = new Action("ScNotification");
	public static final Action StoreXmlNotification = new Action("StoreXmlNotification");
	public static final Action General_Assoc_Info = new Action("General_Assoc_Info");
	public static final Action ARCHIVE_SERVICE_START_STOP = new Action("ARCHIVE_SERVICE_START_STOP");
	public static final Action DBG_RUN = new Action("DBG_RUN");
	public static final Action SPACE_KEEPER_DELETE = new Action("SPACE_KEEPER_DELETE");
	public static final Action SPACE_KEEPER_MAIL = new Action("SPACE_KEEPER_MAIL");
	public static final Action START_DEVICE = new Action("START_DEVICE");
	public static final Action STOP_DEVICE = new Action("STOP_DEVICE");
	public static final Action START_DEVICE_SERVICE = new Action("START_DEVICE_SERVICE");
	public static final Action STOP_DEVICE_SERVICE = new Action("STOP_DEVICE_SERVICE");
	public static final Action START_SERVICE = new Action("START_SERVICE");
	public static final Action STOP_SERVICE = new Action("STOP_SERVICE");
	public static final Action START_CONNECTION = new Action("START_CONNECTION");
	public static final Action STOP_CONNECTION = new Action("STOP_CONNECTION");
	public static final Action START_CALLED = new Action("START_CALLED");
	public static final Action STOP_CALLED = new Action("STOP_CALLED");
	public static final Action START_CALLING = new Action("START_CALLING");
	public static final Action STOP_CALLING = new Action("STOP_CALLING");

	/**
	 * Since equals is not overridden, two Actions with the same name are equal only if they are
	 * the same instance; compare by getName() when instances may come from the constructor.
	 */
	private final String name;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
