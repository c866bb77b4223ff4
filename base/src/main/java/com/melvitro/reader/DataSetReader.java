/*
 * Parses a DICOM file with the dcm4che parser into a fresh Dataset, optionally stopping before
 * pixel data. The stream is closed whether or not parsing succeeds.
 */
package com.melvitro.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

/**
 * Reads a stored DICOM file (Part 10, or a bare data set) into a data set, with its file meta
 * information.
 */
public class DataSetReader {

	/**
	 * @param withPixelData false: reading stops at the pixel data (header only)
	 */
	public Dataset readDataSet(File file, boolean withPixelData) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			Dataset ds = DcmObjectFactory.getInstance().newDataset();
			DcmParser p = DcmParserFactory.getInstance().newDcmParser(in);
			p.setDcmHandler(ds.getDcmHandler());
			// -1 gives no stop tag, so the whole file is read; Tags.PixelData stops parsing when
			// that element is reached, leaving only the header attributes in ds.
			p.parseDcmFile(FileFormat.DICOM_FILE, withPixelData ? -1 : Tags.PixelData);
			return ds;
		} finally {
			// The finally closes the file even when parsing throws.
			in.close();
		}
	}
}
