/*
 * Called as each file's header is parsed; changes the listener makes to the data set are what gets
 * sent.
 */
package com.lanbelor.dicom.service.scu.store;

import org.dcm4che.data.Dataset;

/**
 * Told by a {@link CStoreScu} of each data set header read from a file before it is sent; it may
 * change the data set.
 */
public interface StoreScuListener {
	void headerParsed(Dataset ds) throws Exception;
}
