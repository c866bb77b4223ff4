/*
 * Checked exception a DicomService implementation throws when switching analyze mode on fails,
 * keeping an optional cause for the caller.
 */
package com.lanbelor.service.exception;

/**
 * Thrown by a controlled service (see {@link com.lanbelor.service.control.dicom.DicomService})
 * when a StartAnalyze call fails.
 */
public class StartAnalyzeException extends Exception {

	private static final long serialVersionUID = 1L;

	public StartAnalyzeException(String msg) {
		super(msg);
	}

	public StartAnalyzeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
