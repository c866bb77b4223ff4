/*
 * Checked exception a DicomService implementation throws when stopping the service fails, keeping
 * an optional cause.
 */
package com.lanbelor.service.exception;

/**
 * Thrown by a controlled service (see {@link com.lanbelor.service.control.dicom.DicomService})
 * when a StopService call fails.
 */
public class StopServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public StopServiceException(String msg) {
		super(msg);
	}

	public StopServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
