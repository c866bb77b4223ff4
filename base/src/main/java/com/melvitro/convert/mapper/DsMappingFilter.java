/*
 * Parses a condition string once into parallel tag and pattern arrays and tests data sets against
 * all of them.
 */
package com.melvitro.convert.mapper;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Condition of a mapping group: "TagName=regex" (all must match, separated by ';'); a data set
 * matches when each named attribute's value matches its regular expression.
 */
public class DsMappingFilter {

	private final String expression;
	private final int[] tags;
	private final String[] patterns;

	public DsMappingFilter(String expression) {
		this.expression = expression;
		String[] parts = expression.split(";");
		tags = new int[parts.length];
		patterns = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each part must contain '='; without it substring(0, -1) throws. E.g.
			// "Modality=CT|MR" gives tag Modality and pattern CT|MR.
			int eq = parts[i].indexOf('=');
			tags[i] = Tags.forName(parts[i].substring(0, eq).trim());
			patterns[i] = parts[i].substring(eq + 1).trim();
		}
	}

	public boolean matches(Dataset ds, ArchiveLogMessage log) {
		for (int i = 0; i < tags.length; i++) {
			String v = ds.getString(tags[i]);
			// String.matches needs the whole value to match; a missing attribute fails the filter.
			if (v == null || !v.matches(patterns[i]))
				return false;
		}
		return true;
	}

	public String toString() {
		return expression;
	}
}
