/*
 * Collects, file by file, which transfer syntaxes occur for each SOP class, in first-seen order,
 * for CStoreScu to turn into presentation contexts.
 */
package com.lanbelor.dicom.service.util;

import com.lanbelor.dicom.service.util.reader.DatasetReader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che.data.Dataset;

/**
 * The SOP classes of a set of files with the transfer syntaxes they are stored in, from which a
 * store SCU proposes its presentation contexts.
 */
public class GroupedTsxInfo {

	/**
	 * Insertion-ordered, so contexts are proposed in the order the files were added.
	 */
	private final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

	/** Reads the file's header and notes its SOP class and transfer syntax. */
	public void addFile(DatasetReader reader, File f) throws Exception {
		Dataset ds = reader.readDataSet(f, false);
		// The class comes from the meta information when present. StoreScuDataSource looks up its
		// context by the data set's SOPClassUID, so the two must agree for a file to be sendable.
		String cuid = ds.getFileMetaInfo() != null ? ds.getFileMetaInfo().getMediaStorageSOPClassUID()
				: ds.getString(org.dcm4che.dict.Tags.SOPClassUID);
		String ts = ds.getFileMetaInfo() != null ? ds.getFileMetaInfo().getTransferSyntaxUID()
				: org.dcm4che.dict.UIDs.ImplicitVRLittleEndian;
		add(cuid, ts);
	}

	public void add(String cuid, String tsuid) {
		List<String> l = map.get(cuid);
		if (l == null) {
			l = new ArrayList<String>();
			map.put(cuid, l);
		}
		// Duplicates are ignored: add(CT, A) twice and then add(CT, B) gives CT -> [A, B].
		if (!l.contains(tsuid))
			l.add(tsuid);
	}

	/** transfer syntaxes by SOP class */
	public Map<String, List<String>> getMap() {
		return map;
	}
}
