/*
 * Mutable holder of association timing and size settings, which starts from the field defaults and
 * accepts any value through its setters without checks.
 */
package com.lanbelor.dicom.service.cfg;

/**
 * Timeouts (ms) and buffer sizes of a DICOM association opened by the DICOM service library.
 */
public class DcmConnectSettings {

	/**
	 * Every field starts from a default, so a new instance is usable without calling any setter;
	 * timeouts are in milliseconds and sizes in bytes.
	 */
	private int acTimeout = 5000;
	private int dimseTimeout = 0;
	private int soCloseDelay = 500;
	private int maxPDULength = 16352;
	private int bufferSize = 8192;

	public int getAcTimeout() {
		return acTimeout;
	}

	public void setAcTimeout(int acTimeout) {
		this.acTimeout = acTimeout;
	}

	public int getDimseTimeout() {
		return dimseTimeout;
	}

	public void setDimseTimeout(int dimseTimeout) {
		this.dimseTimeout = dimseTimeout;
	}

	public int getSoCloseDelay() {
		return soCloseDelay;
	}

	public void setSoCloseDelay(int soCloseDelay) {
		this.soCloseDelay = soCloseDelay;
	}

	public int getMaxPDULength() {
		return maxPDULength;
	}

	public void setMaxPDULength(int maxPDULength) {
		this.maxPDULength = maxPDULength;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
