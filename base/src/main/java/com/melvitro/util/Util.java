/*
 * Groups file and DICOM helpers: a recursive file listing, directory deletion delegated to
 * Utilities with failures gathered in a DeleteInfo, flattening of map values and data set dumps
 * for logs. datesetToByteA writes a Part 10 byte image that byteAToDataset parses back. The
 * instance methods keep no state.
 */
package com.melvitro.util;

import com.lanbelor.util.base.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.data.FileMetaInfo;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * File helpers of the archive, as instance methods. The directory walks and deletes are those of
 * the util part's {@link Utilities}.
 */
public class Util {

	/**
	 * Adds every file below dir (recursively) that the filter accepts; a plain file is added
	 * itself. Directories are walked whatever the filter says about them.
	 *
	 * @return the same list
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList convertDirToList(File dir, ArrayList list, FileFilter filter) {
		// A path that is not a directory is tested against the filter itself and, if accepted,
		// added to the list.
		if (!dir.isDirectory()) {
			if (filter == null || filter.accept(dir))
				list.add(dir);
			return list;
		}
		File[] files = dir.listFiles();
		// listFiles gives null when the folder cannot be listed; the list is then returned
		// unchanged.
		if (files == null)
			return list;
		for (File f : files) {
			// Subfolders are walked without asking the filter, so a filter only needs to judge
			// files.
			if (f.isDirectory())
				convertDirToList(f, list, filter);
			else if (filter == null || filter.accept(f))
				list.add(f);
		}
		return list;
	}

	/**
	 * Deletes everything in dir, then dir and its parents as long as they are empty.
	 *
	 * @return the files that could not be deleted
	 */
	public DeleteInfo deleteAllFilesAndParentsIfEmpty(File dir) {
		DeleteInfo deleteInfo = new DeleteInfo();
		// The contents go first, so the folder can be empty when its removal and that of empty
		// parents are tried.
		Utilities.deleteAllFromDir(dir, deleteInfo);
		Utilities.deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);
		return deleteInfo;
	}

	/**
	 * Deletes dir and then its parents as long as they are empty.
	 */
	public DeleteInfo deleteDirAndParentsDirsIfEmpty(File dir, DeleteInfo deleteInfo) {
		if (deleteInfo == null)
			deleteInfo = new DeleteInfo();
		Utilities.deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);
		return deleteInfo;
	}

	/**
	 * @return the values of the map; a value that is a list gives its elements (e.g. the file
	 *         locations of a map series key -&gt; list of file locations)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList mapToList(HashMap map) {
		ArrayList list = new ArrayList();
		for (Object v : Utilities.mapToList(map)) {
			// Collection values are flattened one level; e.g. values [f1, f2] and f3 give f1, f2,
			// f3 in the order Utilities returns them.
			if (v instanceof Collection)
				list.addAll((Collection) v);
			else
				list.add(v);
		}
		return list;
	}

	/** A dump of the data set (one line per attribute, values cut at 128 characters). */
	public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log) {
		StringWriter w = new StringWriter();
		try {
			// A null data set gives an empty buffer.
			if (ds != null)
				ds.dumpDataset(new PrintWriter(w), null, 128);
		} catch (Exception e) {
			// A failed dump is logged, and the text written so far is still returned.
			if (log != null)
				log.addError("Util.getDsDump failed", e);
		}
		return w.getBuffer();
	}

	/** The dump of the data set if the log takes messages of the level, else an empty buffer. */
	public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log, Level level) {
		// The level check avoids building the dump when the log would drop it; a null log always
		// dumps.
		if (log != null && !log.shouldLog(level))
			return new StringBuffer();
		return getDsDump(ds, log);
	}

	/**
	 * The data set as DICOM Part 10 file bytes in the transfer syntax (meta information made for it:
	 * SOP class and instance of the data set's own meta information if it has one, e.g. an IAN,
	 * else of the data set).
	 */
	public byte[] datesetToByteA(Dataset ds, String tsuid) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 128 zero bytes of preamble followed by the DICM prefix make the Part 10 header.
		out.write(new byte[128]);
		out.write(new byte[] { 'D', 'I', 'C', 'M' });
		FileMetaInfo own = ds.getFileMetaInfo();
		// The meta information uses the data set's own SOP class and instance when it has them;
		// otherwise it is derived from the data set's attributes.
		if (own != null && own.getMediaStorageSOPClassUID() != null)
			DcmObjectFactory.getInstance().newFileMetaInfo(own.getMediaStorageSOPClassUID(), own.getMediaStorageSOPInstanceUID(), tsuid).write(out);
		else
			DcmObjectFactory.getInstance().newFileMetaInfo(ds, tsuid).write(out);
		// The body is encoded in the same transfer syntax named in the meta information.
		ds.writeDataset(out, DcmEncodeParam.valueOf(tsuid));
		return out.toByteArray();
	}

	/** The data set of bytes written by {@link #datesetToByteA}. */
	public Dataset byteAToDataset(byte[] b) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		DcmParser p = DcmParserFactory.getInstance().newDcmParser(new ByteArrayInputStream(b));
		p.setDcmHandler(ds.getDcmHandler());
		// -1 reads to the end, pixel data included.
		p.parseDcmFile(FileFormat.DICOM_FILE, -1);
		return ds;
	}
}
