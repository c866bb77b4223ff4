/*
 * Checked exception that carries only a message and signals that the DB flusher is refusing input;
 * it holds no other state.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

/**
 * Thrown when the {@link DBFlusher} does not take input (the database could not be written and
 * the file location cache is not corrected yet).
 */
public class DBFlusherException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBFlusherException(String msg) {
		super(msg);
	}
}
