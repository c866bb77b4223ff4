/*
 * Carries one retrieved document: its ids, MIME type and content bytes, all fixed at construction.
 * The byte array is stored without copying, so a change to it by the caller or through getDocument
 * shows in every later stream and in getDocument.
 */
package com.lanbelor.xds.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One document of a Retrieve Document Set response (ITI-43): its ids, MIME type and content.
 */
public class DocumentResponse
{
	private final String documentUID;
	private final String repositoryUniqueID;
	private final String homeCommunityID;
	private final String mimeType;
	private final byte[] document;

	public DocumentResponse(String documentUID, String repositoryUniqueID, String homeCommunityID, String mimeType, byte[] document)
	{
		this.documentUID = documentUID;
		this.repositoryUniqueID = repositoryUniqueID;
		this.homeCommunityID = homeCommunityID;
		this.mimeType = mimeType;
		this.document = document;
	}

	public String getDocumentUID()
	{
		return documentUID;
	}

	public String getRepositoryUniqueID()
	{
		return repositoryUniqueID;
	}

	public String getHomeCommunityID()
	{
		return homeCommunityID;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * @return a new stream over the content
	 */
	public InputStream getDocumentStream()
	{
		// Each call returns an independent stream starting at byte 0. A null content array makes
		// the ByteArrayInputStream constructor throw NullPointerException.
		return new ByteArrayInputStream(document);
	}

	public byte[] getDocument()
	{
		return document;
	}

	@Override
	public String toString()
	{
		// Reports the content length, never the content itself.
		return "DocumentResponse[" + documentUID + ", repository " + repositoryUniqueID + ", home " + homeCommunityID + ", " + mimeType + ", " + document.length + " bytes]";
	}
}
