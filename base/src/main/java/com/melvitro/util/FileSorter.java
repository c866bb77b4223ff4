/*
 * Comparator over File that picks name, length or modification time by a case-insensitive key
 * fixed at construction, then flips the sign for descending order.
 */
package com.melvitro.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by "name", "size" or (any other value, e.g. "date") last modification time,
 * ascending or descending.
 */
public class FileSorter implements Comparator<File> {

	private final String sortBy;
	private final boolean ascending;

	public FileSorter(String sortBy, boolean ascending) {
		// A null key becomes empty and so sorts by modification time.
		this.sortBy = sortBy == null ? "" : sortBy;
		this.ascending = ascending;
	}

	public int compare(File f1, File f2) {
		int c;
		if ("name".equalsIgnoreCase(sortBy))
			c = f1.getName().compareTo(f2.getName());
		else if ("size".equalsIgnoreCase(sortBy))
			c = Long.compare(f1.length(), f2.length());
		else
			c = Long.compare(f1.lastModified(), f2.lastModified());
		// Descending negates the result; e.g. 1 becomes -1.
		return ascending ? c : -c;
	}
}
