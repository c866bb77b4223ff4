/*
 * Computes when a failing forward group may retry next: lastError plus the config timeline entry
 * for that retry, times 1000. For example, with timeline {10,60,300}, actRetry 2 uses 60, and
 * actRetry 5 falls back to 300.
 */
package com.melvitro.forward.main;

import com.melvitro.archive.config.device.DcmDeviceCfg;

public class ErrorGroupInfo{
	private long lastError = 0;
	private long nextRetry = 0;
	private int actRetry = 0;

	public ErrorGroupInfo(int actRetry, long lastError) {
		this.lastError = lastError;
		this.actRetry = actRetry;
		int[] retryTimeLine = DcmDeviceCfg.getInstance().getForwardManagerErrorTimeLine();
		int usedRetryTime = retryTimeLine[retryTimeLine.length-1];
		
		// Only the local copy is decremented, so getActRetry still returns the value that was
		// passed in.
		if (actRetry > 0)
			actRetry--;
		if (actRetry < retryTimeLine.length)
			usedRetryTime = retryTimeLine[actRetry];
		nextRetry = lastError + (usedRetryTime * 1000);
	}
	
	public Long getLastError() {
		return lastError;
	}

	public int getActRetry() {
		return actRetry;
	}
	
	public long getNextRetry() {
		return nextRetry;
	}

}
