/*
 * A serializable transfer object for a retrieval result: the raw bytes and MIME type, the ids as
 * requested, the optional new ids and the partial errors. Each value is set on its own through a
 * setter and stays null until then. The class never compares the old ids with the new ones or
 * derives one from the other.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.lanbelor.ehr.base.common.xds.XdsQPartialError;
import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import java.util.ArrayList;

/**
 * A retrieved document: its bytes, MIME type, ids (and the new ids if it was transformed on
 * retrieval) and the partial errors.
 */
public class EhrXdsRetrRsp extends TransferObjBase
{
	private static final long serialVersionUID = 8794597400446221L;

	/**
	 * Holds the caller's array itself, not a copy, so changing the array's bytes after setDocument
	 * also changes this response.
	 */
	private byte[] document;
	private String mimeType;
	private String documentUniqueId;
	private String repositoryUniqueId;
	private String homeCommunityId;
	/**
	 * Stays null unless a setter fills it; a null here says nothing more than that no new id was
	 * set.
	 */
	private String newDocumentUniqueId;
	private String newRepositoryUniqueId;
	/**
	 * Held by reference like the document bytes. It may be set alongside a document, so callers
	 * check it even when bytes are present.
	 */
	private ArrayList<XdsQPartialError> partialErros;

	public byte[] getDocument()
	{
		return this.document;
	}

	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getDocumentUniqueId()
	{
		return this.documentUniqueId;
	}

	public void setDocumentUniqueId(String documentUniqueId)
	{
		this.documentUniqueId = documentUniqueId;
	}

	public String getRepositoryUniqueId()
	{
		return this.repositoryUniqueId;
	}

	public void setRepositoryUniqueId(String repositoryUniqueId)
	{
		this.repositoryUniqueId = repositoryUniqueId;
	}

	public String getHomeCommunityId()
	{
		return this.homeCommunityId;
	}

	public void setHomeCommunityId(String homeCommunityId)
	{
		this.homeCommunityId = homeCommunityId;
	}

	public String getNewDocumentUniqueId()
	{
		return this.newDocumentUniqueId;
	}

	public void setNewDocumentUniqueId(String newDocumentUniqueId)
	{
		this.newDocumentUniqueId = newDocumentUniqueId;
	}

	public String getNewRepositoryUniqueId()
	{
		return this.newRepositoryUniqueId;
	}

	public void setNewRepositoryUniqueId(String newRepositoryUniqueId)
	{
		this.newRepositoryUniqueId = newRepositoryUniqueId;
	}

	public ArrayList<XdsQPartialError> getPartialErros()
	{
		return this.partialErros;
	}

	public void setPartialErros(ArrayList<XdsQPartialError> partialErros)
	{
		this.partialErros = partialErros;
	}

	@Override
	public String toString()
	{
		// The byte array is concatenated as Java's default array text, its type and hash code, not
		// its bytes, so this output stays short whatever the document size.
		return "EhrXdsRetrRsp[" + "document=" + document + ", " + "mimeType=" + mimeType + ", " + "documentUniqueId=" + documentUniqueId + ", " + "repositoryUniqueId=" + repositoryUniqueId + ", " + "homeCommunityId=" + homeCommunityId + ", " + "newDocumentUniqueId=" + newDocumentUniqueId + ", " + "newRepositoryUniqueId=" + newRepositoryUniqueId + ", " + "partialErros=" + partialErros + "]";
	}
}
