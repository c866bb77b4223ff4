/*
 * Checked exception a DicomService implementation throws when switching analyze mode off fails,
 * keeping an optional cause.
 */
package com.lanbelor.service.exception;

/**
 * Thrown by a controlled service (see {@link com.lanbelor.service.control.dicom.DicomService})
 * when a StopAnalyze call fails.
 */
public class StopAnalyzeException extends Exception {

	private static final long serialVersionUID = 1L;

	public StopAnalyzeException(String msg) {
		super(msg);
	}

	public StopAnalyzeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
