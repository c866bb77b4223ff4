/*
 * Holds one instance's outcome across the consistency checks. The UIDs are fixed at construction,
 * status and fail reason are changed by the checks, and file and MD5 are filled in by whoever
 * locates the stored copy. FSCheck reads the file and MD5 and, on failure, writes status and
 * reason.
 */
package com.melvitro.util.consistency;

import java.io.File;

/**
 * The check result of one SOP instance of a storage commitment request. A new instance counts
 * as failed with "no such object instance" (0x0112) until the checks find it; status and fail
 * reason become the FailureReason of the storage commitment result.
 */
public class InstanceConsistency {

	/** DICOM storage commitment failure reasons */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_PROCESSING_FAILURE = 0x0110;
	public static final int STATUS_NO_SUCH_OBJECT_INSTANCE = 0x0112;

	private final String instanceUID;
	private final String classUID;
	/**
	 * Starts as not found, so an instance no check reaches is reported as failed; to pass, its
	 * status must be set to STATUS_SUCCESS explicitly.
	 */
	private int status = STATUS_NO_SUCH_OBJECT_INSTANCE;
	/**
	 * Because the reason starts non-null, code that marks an instance as passed must also set it
	 * to null for getFailReason to return null.
	 */
	private String failReason = "instance not found";
	private File file = null;
	private String md5 = null;

	public InstanceConsistency(String instanceUID, String classUID) {
		this.instanceUID = instanceUID;
		this.classUID = classUID;
	}

	public String getInstanceUID() {
		return instanceUID;
	}

	public String getClassUID() {
		return classUID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** @return why the instance failed, null if it passed */
	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	/** @return the stored file of the instance, null if none was found */
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** @return the MD5 (hex) recorded for the stored file, or null */
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public String toString() {
		// The fail reason and file parts are left out when they are null.
		return "InstanceConsistency " + instanceUID + " (class " + classUID + ") status " + status
				+ (failReason != null ? ", failReason '" + failReason + "'" : "") + (file != null ? ", file " + file : "");
	}
}
