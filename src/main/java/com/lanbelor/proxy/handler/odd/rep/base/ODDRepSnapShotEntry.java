/*
 * Extends the base entry with a new repository unique id, a source patient id, a list of source
 * record target strings, an MD5 string for the current content and a LastSnapShot for the earlier
 * stored state. The added fields are set and read only through their own unchecked accessors.
 * toString reads the inherited protected fields directly and then appends the LastSnapShot's own
 * multi-line text.
 */
package com.lanbelor.proxy.handler.odd.rep.base;

import java.util.List;

public class ODDRepSnapShotEntry extends ODDRepEntryBase {
	private String 	newRepositoryUniqueId	= null;
	private String 	srcPatID 				= null;
	/**
	 * Stored by reference; a null list prints as "null" in toString, and a set one prints through
	 * List.toString.
	 */
	private List<String> 
					srcRecordTargetInfo		= null;
	private String 	actDocMd5String 		= null;
	private LastSnapShot
					lastSnapShot			= null;

	public String getNewRepositoryUniqueId() {
		return newRepositoryUniqueId;
	}
	public void setNewRepositoryUniqueId(String newRepositoryUniqueId) {
		this.newRepositoryUniqueId = newRepositoryUniqueId;
	}
	public String getSrcPatID() {
		return srcPatID;
	}
	public void setSrcPatID(String srcPatID) {
		this.srcPatID = srcPatID;
	}
	public List<String> getSrcRecordTargetInfo() {
		return srcRecordTargetInfo;
	}
	public void setSrcRecordTargetInfo(List<String> srcRecordTargetInfo) {
		this.srcRecordTargetInfo = srcRecordTargetInfo;
	}
	public String getActDocMd5String() {
		return actDocMd5String;
	}
	public void setActDocMd5String(String actDocMd5String) {
		this.actDocMd5String = actDocMd5String;
	}
	public LastSnapShot getLastSnapShot() {
		return lastSnapShot;
	}
	public void setLastSnapShot(LastSnapShot lastSnapShot) {
		this.lastSnapShot = lastSnapShot;
	}
	
	/**
	 * Leaves out the inherited srcPatInfo and requestedDoc. When no LastSnapShot is set, string
	 * concatenation appends the text "null".
	 */
	@Override
	public String toString() {
		return "ODDRepSnapShotEntry :"
			+ "\n\t\t\t\t ODDEB.patID :" + patID
			+ "\n\t\t\t\t ODDEB.documentUUID :" + documentUUID
			+ "\n\t\t\t\t ODDEB.documentUniqueId :" + documentUniqueId
			+ "\n\t\t\t\t ODDEB.repositoryUniqueId :" + repositoryUniqueId
			+ "\n\t\t\t\t ODDEB.hcId :" + hcId
			+ "\n\t\t\t\t ODDEB.mimeType :" + mimeType
			+ "\n\t\t\t\t ODDEB.binaryDocSize :" + (binaryDoc == null ? "0" : binaryDoc.length)
			+ "\n\t\t\t\t srcPatID :" + srcPatID
			+ "\n\t\t\t\t srcRecordTargetInfo :" + srcRecordTargetInfo
			+ "\n\t\t\t\t newRepositoryUniqueId :" + newRepositoryUniqueId
			+ "\n\t\t\t\t newDocumentUniqueId :" + newDocumentUniqueId
			+ "\n\t\t\t\t actDocMd5String :" + actDocMd5String
			+ "\n" + lastSnapShot;
	}
}
