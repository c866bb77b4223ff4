/*
 * Checked exception a DicomService implementation throws when starting the service fails, keeping
 * an optional cause for the caller.
 */
package com.lanbelor.service.exception;

/**
 * Thrown by a controlled service (see {@link com.lanbelor.service.control.dicom.DicomService})
 * when a StartService call fails.
 */
public class StartServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public StartServiceException(String msg) {
		super(msg);
	}

	public StartServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
