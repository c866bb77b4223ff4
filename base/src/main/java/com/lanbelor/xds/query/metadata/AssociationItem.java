/*
 * Mutable holder for one association read from a result. It takes four values in the constructor
 * and leaves the optional slot values, the status, the home community and the link to a source
 * submission set null until they are set.
 */
package com.lanbelor.xds.query.metadata;

/**
 * An association of a query response or submission: its id, type, source and target object, its
 * status and, when a submission set is its source, that submission set.
 */
public class AssociationItem
{
	private String id;
	private String associationType;
	private String source;
	private String target;
	/**
	 * Availability status of the association itself; the constructor does not set it.
	 */
	private String associationStatus;
	private String submissionSetStatus;
	private String previousVersion;
	private String homeCommunityID;
	/**
	 * This is only a reference: setting it does not add this association to the set's own
	 * association list, so both sides must be linked separately.
	 */
	private SubmissionSetItem submissionSet;

	/**
	 * Status, slot values, home community and submission set are not constructor arguments and
	 * start as null.
	 */
	public AssociationItem(String id, String associationType, String source, String target)
	{
		this.id = id;
		this.associationType = associationType;
		this.source = source;
		this.target = target;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getAssociationType()
	{
		return associationType;
	}

	public void setAssociationType(String associationType)
	{
		this.associationType = associationType;
	}

	/** the id of the source object */
	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	/** the id of the target object */
	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getAssociationStatus()
	{
		return associationStatus;
	}

	public void setAssociationStatus(String associationStatus)
	{
		this.associationStatus = associationStatus;
	}

	/** the slot SubmissionSetStatus ("Original", "Reference"), null if not given */
	public String getSubmissionSetStatus()
	{
		return submissionSetStatus;
	}

	public void setSubmissionSetStatus(String submissionSetStatus)
	{
		this.submissionSetStatus = submissionSetStatus;
	}

	/** the slot PreviousVersion (metadata update), null if not given */
	public String getPreviousVersion()
	{
		return previousVersion;
	}

	public void setPreviousVersion(String previousVersion)
	{
		this.previousVersion = previousVersion;
	}

	public String getHomeCommunityID()
	{
		return homeCommunityID;
	}

	public void setHomeCommunityID(String homeCommunityID)
	{
		this.homeCommunityID = homeCommunityID;
	}

	/** the submission set that is the source, null if the source is no submission set */
	public SubmissionSetItem getSubmissionSet()
	{
		return submissionSet;
	}

	public void setSubmissionSet(SubmissionSetItem submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	@Override
	public String toString()
	{
		// Omits the slot values, the home community and the submission set; only the identifying
		// values and the status appear.
		return "Association[" + id + ", " + associationType + ", " + source + " -> " + target + ", " + associationStatus + "]";
	}
}
