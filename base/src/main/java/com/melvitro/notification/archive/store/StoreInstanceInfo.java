/*
 * Immutable record of one instance in a transfer, built by StoreSeriesInfo.addInstance and read
 * back through its copied instance map. It holds the instance and class UIDs, the transfer time
 * and two byte counts, which are equal when the caller gives only the file length.
 */
package com.melvitro.notification.archive.store;

/**
 * One instance of a {@link StoreSeriesInfo}: its UIDs, sizes and transfer time.
 */
public class StoreInstanceInfo {

	private final String instUid;
	private final String classUid;
	private final long streamTime;
	private final long pixDataLen;
	private final long fileLen;

	public StoreInstanceInfo(String instUid, String classUid, long streamTime, long pixDataLen, long fileLen) {
		this.instUid = instUid;
		this.classUid = classUid;
		this.streamTime = streamTime;
		this.pixDataLen = pixDataLen;
		this.fileLen = fileLen;
	}

	public String getInstUid() {
		return instUid;
	}

	public String getClassUid() {
		return classUid;
	}

	/** ms the instance took to receive or send */
	public long getStreamTime() {
		return streamTime;
	}

	public long getPixDataLen() {
		return pixDataLen;
	}

	public long getFileLen() {
		return fileLen;
	}
}
