/*
 * Holds what is kept about one stored snapshot of a document: a unique id, a UUID, the content
 * bytes, an MD5 string and a version number. Each field is a plain mutable value with a getter and
 * setter and no checks. toString prints every field except the bytes and reports their length
 * instead.
 */
package com.lanbelor.proxy.handler.odd.rep.base;

public class LastSnapShot {
	private String 			lastSnapShotUniqueId 		= null;
	private String 			lastSnapShotUUID 			= null;
	private byte[]			lastSnapShotBinaryDoc 		= null;
	private String			lastSnapShotDocMd5String 	= null;
	/**
	 * Starts at 0 until setVersion is called, so a fresh snapshot reads as version 0.
	 */
	private int				version						= 0;
	
	
	public String getLastSnapShotUniqueId() {
		return lastSnapShotUniqueId;
	}
	public void setLastSnapShotUniqueId(String lastSnapShotUniqueId) {
		this.lastSnapShotUniqueId = lastSnapShotUniqueId;
	}
	public String getLastSnapShotUUID() {
		return lastSnapShotUUID;
	}
	public void setLastSnapShotUUID(String lastSnapShotUUID) {
		this.lastSnapShotUUID = lastSnapShotUUID;
	}
	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it also changes this
	 * snapshot.
	 */
	public byte[] getLastSnapShotBinaryDoc() {
		return lastSnapShotBinaryDoc;
	}
	public void setLastSnapShotBinaryDoc(byte[] lastSnapShotBinaryDoc) {
		this.lastSnapShotBinaryDoc = lastSnapShotBinaryDoc;
	}
	public String getLastSnapShotDocMd5String() {
		return lastSnapShotDocMd5String;
	}
	public void setLastSnapShotDocMd5String(String lastSnapShotDocMd5String) {
		this.lastSnapShotDocMd5String = lastSnapShotDocMd5String;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * A null byte array and an empty one both print as size 0, so the output cannot tell them
	 * apart.
	 */
	@Override
	public String toString() {
		return "LastSnapShot :"
			+ "\n\t\t\t\t lastSnapShotUniqueId :" + lastSnapShotUniqueId
			+ "\n\t\t\t\t lastSnapShotUUID :" + lastSnapShotUUID
			+ "\n\t\t\t\t lastSnapShotDocMd5String :" + lastSnapShotDocMd5String
			+ "\n\t\t\t\t version :" + version
			+ "\n\t\t\t\t lastSnapShotBinarySize :" + (lastSnapShotBinaryDoc == null ? "0" : lastSnapShotBinaryDoc.length);
	}

}
