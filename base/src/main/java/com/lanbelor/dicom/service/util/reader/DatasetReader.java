package com.lanbelor.dicom.service.util.reader;

import java.io.File;

import org.dcm4che.data.Dataset;

/**
 * Reads a DICOM file into a data set (the DICOM service library's reader).
 */
public class DatasetReader {

	/**
	 * @param withPixelData false: reading stops at the pixel data
	 */
	public Dataset readDataSet(File file, boolean withPixelData) throws Exception {
		// Delegates each call to a new DataSetReader instance; with false, the returned data set
		// holds no pixel data.
		return new com.melvitro.reader.DataSetReader().readDataSet(file, withPixelData);
	}
}
