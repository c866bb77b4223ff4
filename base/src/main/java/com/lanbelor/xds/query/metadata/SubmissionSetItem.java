/*
 * Submission set with registry values and the associations it is the source of. Unlike the
 * document and folder items, it has no setter for that list, which starts empty and is filled
 * through the getter.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A submission set as a registry holds it (parsed from a query response or a submission), with
 * its status, home community and the associations it is source of.
 */
public class SubmissionSetItem extends SubmissionSetMetadata
{
	private String homeCommunityID;
	private String status;
	private String objectType;
	/**
	 * The getter returns this list object itself, so associations are added to it directly.
	 */
	private List<AssociationItem> associationItems = new ArrayList<AssociationItem>();

	/**
	 * @param uuid the entryUUID
	 */
	public SubmissionSetItem(String uuid)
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

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * @return null, or the limitedMetadata classification node for a set with limited metadata
	 */
	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	/**
	 * @return the associations whose source this set is, never null
	 */
	public List<AssociationItem> getAssociationItems()
	{
		return associationItems;
	}

	@Override
	public String toString()
	{
		// Associations are left out of the text.
		return super.toString() + "\n status=" + status + ", home=" + homeCommunityID;
	}
}
