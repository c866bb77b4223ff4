/*
 * Checked IOException subtype with a message and an optional cause, so callers that already handle
 * IOException also catch these file failures.
 */
package com.lanbelor.generalpurpose.utils.filesystem.exception;

import java.io.IOException;

/**
 * A file could not be read, written or created by
 * {@link com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil}.
 */
public class FileSystemUtilException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileSystemUtilException(String message) {
		super(message);
	}

	public FileSystemUtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
