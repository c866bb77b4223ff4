/*
 * Serializable holder for a generated report's file name, MIME type and bytes.
 * ReportHandler._storeReport writes it as the report record, and _retrieveReport reads it back to
 * feed the listener.
 */
package com.lanbelor.ehr.base.plugin.reporting.handler;

import java.io.Serializable;

/**
 * {@link ReportStoreObj} bundles needed values for storing the report
 */
class ReportStoreObj implements Serializable {

	/**
	 * Generated SerialVersionUID
	 */
	private static final long serialVersionUID = -5841270825815444320L;

	/**
	 * Defaults of empty strings and null bytes apply when the no-argument constructor is used.
	 */
	private String fName = "";

	private String mimeType = "";

	private byte[] bytes = null;

	ReportStoreObj() {
		// default ctor
	}

	ReportStoreObj(String fName, String mimeType, byte[] bytes) {
		this.fName = fName;
		this.bytes = bytes;
		this.mimeType = mimeType;
	}

	/**
	 * get the name of the file (fName).
	 * 
	 * @return Returns the fName.
	 */
	String getfName() {
		return this.fName;
	}

	/**
	 * set the name of the file (fName).
	 * 
	 * @param fName
	 *            the fName to set
	 */
	void setfName(String fName) {
		this.fName = fName;
	}

	/**
	 * get the mime format of the file.
	 * 
	 * @return Returns the mimeType
	 */
	String getMimeType() {
		return this.mimeType;
	}

	/**
	 * set the mime format of the file.
	 * 
	 * @param mimeType
	 *            the mimeType to set
	 */
	void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * get the bytes-Array of the generated report.
	 * 
	 * @return Returns the bytes
	 */
	byte[] getBytes() {
		// Returns the held array itself, so a caller's changes to it reach this object.
		return this.bytes;
	}

	/**
	 * set the bytes of the generated report.
	 * 
	 * @param bytes
	 *            the bytes to set
	 */
	void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

}
