/*
 * Builds and rewrites DICOM datasets from comma-separated tag paths stored in code maps, where
 * every name but the last selects a sequence and the last names the attribute. createDsFromCodeMap
 * turns path-to-value entries into a query dataset, while mapDs reads each source path through
 * getTagValue and writes the result at a destination path, creating sequences on the way.
 * getTagValueBase walks a path without creating anything, and handleTagMatrix reshapes a string it
 * has read, one caret-separated component at a time. All methods are static and share no state.
 */
package com.melvitro.archive.dicom.service.wrkliststorematch;

import com.lanbelor.dicom.service.scu.base.BaseScu;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.Util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

public class WrkListMatchUtil {
	
	/**
	 * Each entry's key is the path and its value is the attribute value, so key "A,B" with value
	 * "X" gives a sequence A with one item in which B is X.
	 */
	static Dataset createDsFromCodeMap(final CodeMap cm) {
		final Dataset findDS = BaseScu.getOf().newDataset();
		final Iterator<Map.Entry<String, CodeItem>> it = cm.entrySet().iterator();
		while (it.hasNext()) {
			final CodeItem ci = it.next().getValue();
			final String tags[] = ci.getKey().split(",");
			Dataset usedDs = findDS;
			// if more than one part, iterate through the tags and use ds if present, if not create empty attribues
			if (tags.length > 1) {
				for (int i = 0; i < tags.length - 1; i++) {
					final int tagSq = Tags.forName(tags[i]);
					DcmElement elem = usedDs.get(tagSq);
					if (elem == null) {
						// A missing sequence is created empty and given one new item, so a later
						// key with the same prefix finds it and writes beside the first.
						usedDs.putXX(tagSq);
						elem = usedDs.get(tagSq);
						usedDs = BaseScu.getOf().newDataset();
						elem.addItem(usedDs);
					} else {
						usedDs = elem.getItem();
					}
				}
			}
			usedDs.putXX(Tags.forName(tags[tags.length - 1]), ci.getValue());
		}
		return findDS;
	}
	
	/**
	 * Here the entry key is the path read from sourceDs, its value is the path written in
	 * destinationDs, and its classification is the tag matrix applied to the string that was read.
	 */
	static Dataset mapDs(final Dataset destinationDs, final Dataset sourceDs, final CodeMap mappingCodeMap, final boolean logMapping, final ArchiveLogMessage l)
			throws Exception {
		l.info("WrkListMatchUtil mapDs - Original incoming store dataset :");
		l.info(Util.getDsDump(destinationDs, l, Level.FINEST).toString());
		final Iterator<Map.Entry<String, CodeItem>> it = mappingCodeMap.entrySet().iterator();
		while (it.hasNext()) {
			
			final CodeItem ci = it.next().getValue();
			final String[] tagsWrklist = ci.getKey().split(",");
			// Null when a sequence on the source path is missing or has no item.
			final String valueWrklist = WrkListMatchUtil.getTagValue(tagsWrklist, sourceDs, ci.getClassification());
			final String tags[] = ci.getValue().split(",");
			// if more than one part, iterate through the tags and use ds if present, if not create empty attribues
			Dataset usedDs = destinationDs;
			if (tags.length > 1) {
				for (int i = 0; i < tags.length - 1; i++) {
					final int tagSq = Tags.forName(tags[i]);
					DcmElement elem = usedDs.get(tagSq);
					// The sequence is also rebuilt when it exists without any item, since there is
					// then no item to descend into.
					if (elem == null || elem.getItem() == null) {
						usedDs.putXX(tagSq);
						elem = usedDs.get(tagSq);
						usedDs = BaseScu.getOf().newDataset();
						elem.addItem(usedDs);
					} else {
						usedDs = elem.getItem();
					}
				}
			}
			final int tag = Tags.forName(tags[tags.length - 1]);
			if (l.shouldLogFine()) {
				final String oldValue = usedDs.getString(tag);
				l.fine("WrkListMatchUtil mapDs - mapWrklistValue '" + valueWrklist + "'(" + ci.getKey() + ") TO CStore DS (" + ci.getValue() + "), oldStore value :"
						+ oldValue);
			}
			
			// destinationDs is changed in place and the same object is returned.
			usedDs.putXX(Tags.forName(tags[tags.length - 1]), valueWrklist);
			
		}
		l.info("WrkListMatchUtil mapDs - Mapped outgoing store dataset :");
		l.info(Util.getDsDump(destinationDs, l, Level.FINEST).toString());
		return destinationDs;
	}
	
	static Date getTagDate(final String tags[], final Dataset ds) throws Exception {
		
		return (Date) WrkListMatchUtil.getTagValueBase(tags, ds, null, "date");
		
	}
	
	static String getTagValue(final String tags[], final Dataset ds, final String tagMatrix) throws Exception {
		return (String) WrkListMatchUtil.getTagValueBase(tags, ds, tagMatrix, null);
		
	}
	
	/**
	 * Returns null when any sequence on the path is absent or empty. A type of null gives the
	 * string after handleTagMatrix, "date" gives a Date, and any other type throws.
	 */
	static Object getTagValueBase(final String tags[], final Dataset ds, final String tagMatrix, final String type) throws Exception {
		Dataset useDset = ds;
		if (tags.length > 1) {
			for (int i = 0; i < tags.length - 1; i++) {
				final int tagSq = Tags.forName(tags[i]);
				final DcmElement elem = useDset.get(tagSq);
				if (elem == null || elem.getItem() == null) {
					return null;
				}
				useDset = elem.getItem();
			}
		}
		if (type == null) {
			final String val = useDset.getString(Tags.forName(tags[tags.length - 1]));
			return WrkListMatchUtil.handleTagMatrix(val, tagMatrix);
		} else if (type.equals("date")) {
			return useDset.getDate(Tags.forName(tags[tags.length - 1]));
		} else {
			throw new Exception("unknwon type :" + type);
		}
		
	}
	
	/**
	 * The entries of the comma-separated matrix run in order on each caret-separated component and
	 * append to newVal. A component's raw text reaches the output only through a cut, rplc or map
	 * entry, so a matrix made only of add entries replaces the component with literal text.
	 */
	public static String handleTagMatrix(String value, final String matrix) throws Exception {
		// With no value, or with a null or empty matrix, the value passes through unchanged.
		if ((value == null) || (matrix == null) || (matrix.length() == 0)) {
			return value;
		}
		final String matrixA[] = matrix.split(",");
		String values[] = {value};
		if (value.indexOf("^") != -1) {
			// String.split drops trailing empty parts, so "DOE^JOHN^" gives two components and the
			// result loses the final caret.
			values = value.split("\\^");
		}
		String newVal = "";
		for (int x = 0; x < values.length; x++) {
			value = values[x];
			try {
				// Offset in newVal where this component's output starts, which lets rplc and map
				// rewrite only the current component.
				final int compStart = newVal.length();
				
				// An empty component adds nothing, but the finally block still appends its caret,
				// so "DOE^^JOHN" keeps its empty middle part.
				if (value.length() == 0) {
					continue;
				}
				
				for (int i = 0; i < matrixA.length; i++) {
					String function = matrixA[i];
					// The form is cut:start-end-suffix. A value longer than end is cut to
					// [start,end) and the suffix is appended, so cut:0-3-~ on "ABCDEFGH" gives
					// "ABC~"; a value whose length lies between start and end is appended whole.
					if (function.startsWith("cut:")) {
						function = function.replaceAll("cut:", "");
						final String a[] = function.split("-");
						// "len" sets end to the value's own length, so the value is never longer
						// than end and is appended whole.
						if (a[1].equals("len")) {
							a[1] = value.length() + "";
						}
						final int start = Integer.parseInt(a[0]);
						final int end = Integer.parseInt(a[1]);
						if (value.length() < start) {
							newVal = value;
						} else if (value.length() > end) {
							newVal += value.substring(start, end);
							newVal += a[2];
							
						} else {
							newVal += value;
						}
					} else if (function.startsWith("add:")) {
						function = function.replaceAll("add:", "");
						newVal += function;
					} else if (function.startsWith("rplc:")) {
						// rplc and map act on the text built so far for this component. They start
						// from the raw component only when nothing has been built for it yet.
						if (newVal.length() == compStart) {
							newVal += value;
						}
						function = function.replaceAll("rplc:", "");
						// The form is rplc:old-new, and neither part can hold a dash because the
						// text is split on it.
						final String a[] = function.split("-");
						newVal = newVal.substring(0, compStart) + newVal.substring(compStart).replace(a[0], a[1]);
					} else if (function.startsWith("map:")) {
						function = function.replaceAll("map:", "");
						if (newVal.length() == compStart) {
							newVal += value;
						}
						ArchiveCodeMapper.instance();
						// The text after "map:" names a code map from ArchiveCodeMapper, and the
						// component text is passed as both arguments of getCIValue to look it up.
						final CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMapNotNull(function);
						final String part = newVal.substring(compStart);
						newVal = newVal.substring(0, compStart) + cm.getCIValue(part, part);
					}
				}
			} finally {
				if (x < (values.length - 1)) {
					newVal += "^";
				}
			}
		}
		return newVal;
	}
	
}
