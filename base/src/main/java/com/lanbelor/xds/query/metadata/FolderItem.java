/*
 * Folder counterpart of DocumentItem: registry values plus links to other items of one result,
 * held as plain references set from outside. Its document and association lists are never null,
 * because both start empty and the setters replace null with a new empty list.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.FolderMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder as a registry holds it (parsed from a query response or a submission), with its
 * status, logical id, version, home community, the submission set that created it, the
 * associations naming it and its documents.
 */
public class FolderItem extends FolderMetadata
{
	private String homeCommunityID;
	private String folderStatus;
	private String logicalID;
	private String version;
	private SubmissionSetItem submissionSet;
	private FolderItem previousVersionFolder;
	private List<DocumentItem> documents = new ArrayList<DocumentItem>();
	private List<AssociationItem> associationItems = new ArrayList<AssociationItem>();

	/**
	 * @param uuid the entryUUID
	 */
	public FolderItem(String uuid)
	{
		super(uuid);
		// Clears the create-folder flag of FolderMetadata for every folder built through this
		// constructor.
		setCreateFolder(false);
	}

	public String getHomeCommunityID()
	{
		return homeCommunityID;
	}

	public void setHomeCommunityID(String homeCommunityID)
	{
		this.homeCommunityID = homeCommunityID;
	}

	public String getFolderStatus()
	{
		return folderStatus;
	}

	public void setFolderStatus(String folderStatus)
	{
		this.folderStatus = folderStatus;
	}

	public String getLogicalID()
	{
		return logicalID;
	}

	public void setLogicalID(String logicalID)
	{
		this.logicalID = logicalID;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public SubmissionSetItem getSubmissionSet()
	{
		return submissionSet;
	}

	public void setSubmissionSet(SubmissionSetItem submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	public FolderItem getPreviousVersionFolder()
	{
		return previousVersionFolder;
	}

	public void setPreviousVersionFolder(FolderItem previousVersionFolder)
	{
		this.previousVersionFolder = previousVersionFolder;
	}

	/**
	 * @return the documents of the folder (HasMember), never null
	 */
	public List<DocumentItem> getDocuments()
	{
		return documents;
	}

	public void setDocuments(List<DocumentItem> documents)
	{
		// Keeps the caller's list itself. Adding a document here does not change that document,
		// because DocumentItem has no link back to its folders.
		this.documents = documents == null ? new ArrayList<DocumentItem>() : documents;
	}

	/**
	 * @return the associations whose source or target this folder is, never null
	 */
	public List<AssociationItem> getAssociationItems()
	{
		return associationItems;
	}

	public void setAssociationItems(List<AssociationItem> associationItems)
	{
		// A null list becomes an empty list, and any other list is stored without copying.
		this.associationItems = associationItems == null ? new ArrayList<AssociationItem>() : associationItems;
	}

	@Override
	public String toString()
	{
		// Shows only the number of documents, not the documents themselves.
		return super.toString() + "\n status=" + folderStatus + ", logicalID=" + logicalID + ", version=" + version + ", home=" + homeCommunityID
				+ ", documents=" + documents.size();
	}
}
