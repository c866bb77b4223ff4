/*
 * Extends the integrated document metadata with the values a registry adds and with links to other
 * items of one result. The links are plain references set from outside, and the item never derives
 * them itself. Setting a parent does not add this item to the parent's children, so whoever links
 * documents must keep both sides in step. The two lists start empty, and their setters turn null
 * into a new empty list, so callers can always iterate or add.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;

import java.util.ArrayList;
import java.util.List;

/**
 * A document entry as a registry holds it (parsed from a query response or a submission): the
 * metadata plus registry values (status, logical id, version, home community, object type) and
 * its links to other objects of the same result: its submission set, the associations naming it,
 * its parent and child documents (RPLC, APND, XFRM, signs, ...) and its previous version.
 */
public class DocumentItem extends DocumentMetadataIntegrated
{
	private String homeCommunityID;
	private String documentStatus;
	private String logicalID;
	private String version;
	private String objectType;
	private SubmissionSetItem submissionSet;
	private DocumentItem parentDocument;
	private DocumentItem previousVersionDocument;
	/**
	 * The getter returns this same list object, so adding through it changes this item directly.
	 */
	private List<DocumentItem> childDocuments = new ArrayList<DocumentItem>();
	private List<AssociationItem> associationItems = new ArrayList<AssociationItem>();

	/**
	 * @param uuid the entryUUID
	 */
	public DocumentItem(String uuid)
	{
		super(uuid);
	}

	public String getHomeCommunityID()
	{
		return homeCommunityID;
	}

	public void setHomeCommunityID(String homeCommunityID)
	{
		this.homeCommunityID = homeCommunityID;
	}

	/** the availability status (urn:oasis:names:tc:ebxml-regrep:StatusType:...) */
	public String getDocumentStatus()
	{
		return documentStatus;
	}

	public void setDocumentStatus(String documentStatus)
	{
		this.documentStatus = documentStatus;
	}

	public String getLogicalID()
	{
		return logicalID;
	}

	public void setLogicalID(String logicalID)
	{
		this.logicalID = logicalID;
	}

	/** the version name (VersionInfo versionName) */
	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @return the objectType of the entry (stable or on-demand); for an entry with limited
	 *         metadata the limitedMetadata classification node
	 */
	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public SubmissionSetItem getSubmissionSet()
	{
		return submissionSet;
	}

	public void setSubmissionSet(SubmissionSetItem submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	public DocumentItem getParentDocument()
	{
		return parentDocument;
	}

	public void setParentDocument(DocumentItem parentDocument)
	{
		this.parentDocument = parentDocument;
	}

	public DocumentItem getPreviousVersionDocument()
	{
		return previousVersionDocument;
	}

	public void setPreviousVersionDocument(DocumentItem previousVersionDocument)
	{
		this.previousVersionDocument = previousVersionDocument;
	}

	/**
	 * @return the documents that name this one as parent, never null
	 */
	public List<DocumentItem> getChildDocuments()
	{
		return childDocuments;
	}

	public void setChildDocuments(List<DocumentItem> childDocuments)
	{
		// Keeps the given list object itself rather than a copy, so later changes by the caller
		// show up here.
		this.childDocuments = childDocuments == null ? new ArrayList<DocumentItem>() : childDocuments;
	}

	/**
	 * @return the associations whose source or target this entry is, never null
	 */
	public List<AssociationItem> getAssociationItems()
	{
		return associationItems;
	}

	public void setAssociationItems(List<AssociationItem> associationItems)
	{
		// Same rule as for the children: null becomes an empty list, and any other list is kept as
		// it is.
		this.associationItems = associationItems == null ? new ArrayList<AssociationItem>() : associationItems;
	}

	@Override
	public String toString()
	{
		// Names the submission set by its UUID alone and leaves out the parent, children, previous
		// version and associations.
		return super.toString() + "\n status=" + documentStatus + ", logicalID=" + logicalID + ", version=" + version + ", home=" + homeCommunityID
				+ ", objectType=" + objectType + ", submissionSet=" + (submissionSet == null ? null : submissionSet.getUUID());
	}
}
