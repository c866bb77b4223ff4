/*
 * Wraps one DICOM file for sending. The constructor parses only up to the pixel data, keeps that
 * header in ds and hands it to the listener, so ds with any listener changes is the header that is
 * sent. writeTo re-reads the file on each call, writes ds, copies the pixel data bytes unchanged
 * and then appends any elements after them. The pixel bytes are not transcoded, so the tsUID given
 * to writeTo must equal the file's syntax; CStoreScu ensures this by choosing the context of that
 * syntax.
 */
package com.lanbelor.dicom.service.scu.store;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.DataSource;

/**
 * A DICOM file sent by C-STORE: the header is read (and given to the listener) when the source is
 * made; writeTo streams the data set with its pixel data in the file's transfer syntax.
 */
public class StoreScuDataSource implements DataSource {

	private final File file;
	private final Dataset ds;
	private final String tsuid;

	StoreScuDataSource(File file, StoreScuListener listener) throws Exception {
		this.file = file;
		this.ds = DcmObjectFactory.getInstance().newDataset();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			DcmParser p = DcmParserFactory.getInstance().newDcmParser(in);
			p.setDcmHandler(ds.getDcmHandler());
			// Stops at the pixel data tag, so ds holds no pixel data and stays small.
			p.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
		} finally {
			in.close();
		}
		// Files without file meta information are taken as implicit VR little endian.
		tsuid = ds.getFileMetaInfo() != null ? ds.getFileMetaInfo().getTransferSyntaxUID() : org.dcm4che.dict.UIDs.ImplicitVRLittleEndian;
		if (listener != null)
			listener.headerParsed(ds);
	}

	public Dataset getDataset() {
		return ds;
	}

	public String getSopInstUId() {
		return ds.getString(Tags.SOPInstanceUID);
	}

	public String getSopClassUId() {
		return ds.getString(Tags.SOPClassUID);
	}

	public String getTransferSyntaxUID() {
		return tsuid;
	}

	public void writeTo(OutputStream out, String tsUID) throws IOException {
		DcmEncodeParam enc = DcmEncodeParam.valueOf(tsUID);
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			Dataset tmp = DcmObjectFactory.getInstance().newDataset();
			DcmParser p = DcmParserFactory.getInstance().newDcmParser(in);
			p.setDcmHandler(tmp.getDcmHandler());
			// Uses the same stop point as the constructor; tmp only moves the parser to the pixel
			// data, and the header written next is ds.
			p.parseDcmFile(FileFormat.DICOM_FILE, Tags.PixelData);
			ds.writeDataset(out, enc);
			// Without pixel data the parser reached the end of the file, so ds was the whole data
			// set and nothing more is written.
			if (p.getReadTag() != Tags.PixelData)
				return;
			InputStream pin = p.getInputStream();
			int len = p.getReadLength();
			// A length of -1 means encapsulated pixel data: each item is copied with its own
			// length, then a sequence delimiter ends the element.
			if (len == -1) {
				ds.writeHeader(out, enc, Tags.PixelData, VRs.OB, -1);
				p.parseHeader();
				while (p.getReadTag() == Tags.Item) {
					ds.writeHeader(out, enc, Tags.Item, VRs.NONE, p.getReadLength());
					copy(pin, out, p.getReadLength());
					p.parseHeader();
				}
				ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
			} else {
				ds.writeHeader(out, enc, Tags.PixelData, p.getReadVR(), len);
				copy(pin, out, len);
			}
			// Parses the elements that follow the pixel data into tmp, so the next line can write
			// them after it.
			p.parseDataset(p.getDcmDecodeParam(), -1);
			tmp.subSet(Tags.PixelData, -1).writeDataset(out, enc);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, int len) throws IOException {
		byte[] b = new byte[8192];
		while (len > 0) {
			// Example: len 20000 reads at most 8192, then 8192, then 3616 bytes. A short read just
			// loops again, and the end of the stream throws.
			int n = in.read(b, 0, Math.min(len, b.length));
			if (n < 0)
				throw new EOFException();
			out.write(b, 0, n);
			len -= n;
		}
	}
}
