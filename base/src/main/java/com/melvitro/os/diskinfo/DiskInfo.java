/*
 * Static helpers that ask java.io.File for the total, usable and free space of the file system
 * holding a path. They convert bytes to whole MB by integer division, e.g. 1,572,864 bytes give 1.
 */
package com.melvitro.os.diskinfo;

import java.io.File;

/**
 * Size, free and used space of the file system a path is on, in MB; -1 if the path does not
 * exist.
 */
public class DiskInfo {

	private static final long MB = 1024L * 1024L;

	public static long diskSize(String path) {
		File f = new File(path);
		return f.exists() ? f.getTotalSpace() / MB : -1;
	}

	public static long diskFree(String path) {
		File f = new File(path);
		return f.exists() ? f.getUsableSpace() / MB : -1;
	}

	public static long diskUsed(String path) {
		File f = new File(path);
		// Used is based on getFreeSpace, while diskFree reports usable space, so size minus free
		// can exceed used.
		return f.exists() ? (f.getTotalSpace() - f.getFreeSpace()) / MB : -1;
	}
}
