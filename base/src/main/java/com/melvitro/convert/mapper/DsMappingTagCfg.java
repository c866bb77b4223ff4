/*
 * Holds one configured edit of a single attribute, with the tag name resolved to a tag number once
 * at construction, and applies it to a data set, logging the result at fine level. Value templates
 * are expanded against the same data set that is being edited.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * One correction of a data set attribute: SET (the value, "${TagName}" is replaced by that
 * attribute's value), SET_IF_EMPTY, or REMOVE; applied before the instance is written to a file
 * (beforeStore) or after.
 */
public class DsMappingTagCfg {

	public static final String SET = "SET", SET_IF_EMPTY = "SET_IF_EMPTY", REMOVE = "REMOVE";

	private final String name;
	private final int tag;
	private final String value;
	private final String action;
	private final boolean beforeStore;

	/** @param tag a tag name or "(gggg,eeee)" */
	public DsMappingTagCfg(String name, String tag, String value, String action, boolean beforeStore) {
		this.name = name;
		this.tag = Tags.forName(tag.trim());
		this.value = value;
		// A null or blank action means SET; others are trimmed and upper-cased, so "set_if_empty "
		// also works. An unknown action changes nothing in correct().
		this.action = action == null || action.trim().length() == 0 ? SET : action.trim().toUpperCase();
		this.beforeStore = beforeStore;
	}

	public String getName() {
		return name;
	}

	public boolean isBeforeStore() {
		return beforeStore;
	}

	/** Applies the correction to the data set. */
	public void correct(Dataset ds, ArchiveLogMessage log) {
		if (REMOVE.equals(action)) {
			ds.remove(tag);
		} else if (SET.equals(action) || (SET_IF_EMPTY.equals(action) && (ds.getString(tag) == null || ds.getString(tag).length() == 0))) {
			ds.putXX(tag, resolve(ds, value));
		}
		if (log != null && log.shouldLogFine())
			log.addFine("DsMappingTagCfg " + name + ": " + action + " " + Tags.toString(tag) + " -> " + ds.getString(tag));
	}

	static String resolve(Dataset ds, String v) {
		if (v == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// E.g. "${PatientID}-A" with PatientID 123 becomes "123-A"; a missing attribute inserts
		// nothing, and a "${" without a closing '}' is copied literally.
		while (i < v.length()) {
			int s = v.indexOf("${", i);
			int e = s < 0 ? -1 : v.indexOf('}', s);
			if (s < 0 || e < 0) {
				sb.append(v.substring(i));
				break;
			}
			sb.append(v, i, s);
			String val = ds.getString(Tags.forName(v.substring(s + 2, e)));
			sb.append(val == null ? "" : val);
			i = e + 1;
		}
		return sb.toString();
	}

	public void logSettings(ArchiveLogMessage log) {
		log.addFinest(toString());
	}

	public String toString() {
		return "DsMappingTagCfg[" + name + ": " + action + " " + Tags.toString(tag) + "=" + value + (beforeStore ? ", before store" : ", after store") + "]";
	}
}
