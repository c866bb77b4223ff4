/*
 * Carries the data for one document entry: patient id, source patient info, MIME type, content
 * bytes, repository id, document unique id and UUID, a second document unique id, an hcId and the
 * parsed request it belongs to. Every field starts null and is set through an unchecked setter.
 * The fields are protected so that subclasses such as ODDRepSnapShotEntry can read them directly,
 * as its toString does. toString leaves out srcPatInfo and requestedDoc and prints the content
 * length in place of the bytes.
 */
package com.lanbelor.proxy.handler.odd.rep.base;

import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;

public class ODDRepEntryBase {
	protected String 	patID 					= null;
	/**
	 * The array is stored and handed back by reference, so later changes made by the caller show
	 * through the getter.
	 */
	protected String[] 	srcPatInfo 				= null;
	protected String 	mimeType 				= null;
	/**
	 * Same sharing rule as srcPatInfo: the setter keeps the caller's array and the getter returns
	 * it unchanged.
	 */
	protected byte[] 	binaryDoc 				= null;
	protected String 	repositoryUniqueId 		= null;
	protected String 	documentUniqueId 		= null;
	protected String 	documentUUID 			= null;
	protected String 	newDocumentUniqueId 	= null;
	protected String 	hcId 					= null;
	protected XdsQRspSubRqParser requestedDoc	= null;
	
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public byte[] getBinaryDoc() {
		return binaryDoc;
	}
	public void setBinaryDoc(byte[] binaryDoc) {
		this.binaryDoc = binaryDoc;
	}
	public String getRepositoryUniqueId() {
		return repositoryUniqueId;
	}
	public void setRepositoryUniqueId(String repositoryUniqueId) {
		this.repositoryUniqueId = repositoryUniqueId;
	}
	public String getDocumentUniqueId() {
		return documentUniqueId;
	}
	public void setDocumentUniqueId(String documentUniqueId) {
		this.documentUniqueId = documentUniqueId;
	}
	public String getHcId() {
		return hcId;
	}
	public void setHcId(String hcId) {
		this.hcId = hcId;
	}
	public String getPatID() {
		return patID;
	}
	public void setPatID(String patID) {
		this.patID = patID;
	}
	public String getNewDocumentUniqueId() {
		return newDocumentUniqueId;
	}
	public void setNewDocumentUniqueId(String newDocumentUniqueId) {
		this.newDocumentUniqueId = newDocumentUniqueId;
	}
	public String getDocumentUUID() {
		return documentUUID;
	}
	public void setDocumentUUID(String documentUUID) {
		this.documentUUID = documentUUID;
	}
	public String[] getSrcPatInfo() {
		return srcPatInfo;
	}
	public void setSrcPatInfo(String[] srcPatInfo) {
		this.srcPatInfo = srcPatInfo;
	}
	public XdsQRspSubRqParser getRequestedDoc() {
		return requestedDoc;
	}
	public void setRequestedDoc(XdsQRspSubRqParser requestedDoc) {
		this.requestedDoc = requestedDoc;
	}
	
	/**
	 * Prints 0 as binaryDocSize when no bytes are set, so a null array and an empty one look the
	 * same.
	 */
	@Override
	public String toString() {
		return "ODDRepEntryBase :"
			+ "\n\t\t\t\t patID :" + patID
			+ "\n\t\t\t\t documentUUID :" + documentUUID
			+ "\n\t\t\t\t documentUniqueId :" + documentUniqueId
			+ "\n\t\t\t\t newDocumentUniqueId :" + newDocumentUniqueId
			+ "\n\t\t\t\t repositoryUniqueId :" + repositoryUniqueId
			+ "\n\t\t\t\t hcId :" + hcId
			+ "\n\t\t\t\t mimeType :" + mimeType
			+ "\n\t\t\t\t binaryDocSize :" + (binaryDoc == null ? "0" : binaryDoc.length);
	}
}
