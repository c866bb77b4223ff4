package com.melvitro.archive.notification.xdsi.ebxml;

import com.lanbelor.adapter.util.FQTimeLine;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * XDS-I: a received key object selection document (KOS) is to be published as an XDS submission
 * set through the adapters of the "KOS to submission set" configurations of the calling AE.
 * <p>
 * Not written yet: the KOS to XDS metadata conversion and submission; a KOS arriving for such a
 * configuration fails with an exception naming it.
 */
public class XdsIebXMLNotification {

	private XdsIebXMLNotification() {
	}

	public static void addKosToSubSetOrder(ArrayList listKosToSubSet, String called, String calling, ArchiveLogMessage log,
			byte[] kos, FQTimeLine timeLine) throws Exception {
		log.addError("XdsIebXMLNotification: KOS from " + calling + " to " + called + " for " + listKosToSubSet.size()
				+ " KOS-to-submission-set configurations: XDS-I submission not available");
		throw new Exception("XDS-I KOS to submission set not available (KOS conversion not written)");
	}
}
