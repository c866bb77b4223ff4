/*
 * Callback contract for a store SCP: for each received instance, one of three methods is called
 * with the called and calling AE titles, the series and SOP instance UIDs, the data set and its
 * file location.
 */
package com.melvitro.notification.archive.store;

import com.melvitro.dto.filelocation.FileLocationDto;

import org.dcm4che.data.Dataset;

/**
 * Told of each instance a store SCP (called AE) received: stored, refused with an error, or
 * found stored already (success without writing). Registered per called AE in
 * {@link ArchiveListeners}.
 */
public interface StoreListener {

	void instanceStored(String called, String calling, String seriesInstanceUID, String sopInstanceUID,
			Dataset ds, FileLocationDto fl);

	/**
	 * errMsg carries the reason the instance was refused.
	 */
	void instanceStoreError(String called, String calling, String seriesInstanceUID, String sopInstanceUID,
			String errMsg, Dataset ds, FileLocationDto fl);

	void instanceFSCheckExists_SUCCESS(String called, String calling, String seriesInstanceUID,
			String sopInstanceUID, Dataset ds, FileLocationDto fl);
}
