/*
 * Snapshot of one path's disk figures, read once in the constructor through three separate
 * DiskInfo calls and never changed; toString formats them for logs.
 */
package com.melvitro.os.diskinfo;

/**
 * The disk figures of a path taken at one moment (MB, see {@link DiskInfo}).
 */
public class DiskInfoHolder {

	private final String path;
	private final long size;
	private final long free;
	private final long used;

	public DiskInfoHolder(String path) {
		this.path = path;
		this.size = DiskInfo.diskSize(path);
		// Each call queries the file system again, so the three values may come from slightly
		// different moments.
		this.free = DiskInfo.diskFree(path);
		this.used = DiskInfo.diskUsed(path);
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getFree() {
		return free;
	}

	public long getUsed() {
		return used;
	}

	@Override
	public String toString() {
		return "DiskInfo " + path + ": size " + size + " MB, used " + used + " MB, free " + free + " MB";
	}
}
