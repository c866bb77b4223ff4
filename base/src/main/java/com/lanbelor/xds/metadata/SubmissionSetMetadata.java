/*
 * Holds the fields of one submission set as plain strings and lists that callers fill through
 * setters. The public constructor gives every new instance a random entryUUID prefixed urn:uuid:
 * and a new OID as uniqueId. The protected constructor keeps the given entryUUID and leaves
 * uniqueId null. The submission time is stored only as text, and the Calendar setter and getter
 * convert through DateFormater, so both views read the same field.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.util.DateFormater;
import com.lanbelor.xds.util.OIDFactory;

import java.util.Calendar;
import java.util.List;

/**
 * The metadata of an XDS submission set (XDSSubmissionSet, IHE ITI TF-3 4.2.3.3). A new object
 * gets a new entryUUID and a new uniqueId (OID).
 */
public class SubmissionSetMetadata
{
	/**
	 * The entryUUID; when made by the public constructor it has the form urn:uuid: followed by a
	 * random UUID.
	 */
	private String UUID;
	private String uniqueID;
	private String sourceID;
	private String patientID;
	private String name;
	private String description;
	/**
	 * The lists are kept by reference exactly as passed to the setters, and they stay null until
	 * set.
	 */
	private List<AuthorMetadata> author;
	private IHEClassification contentTypeCode;
	private List<IntendedRecipient> intendedRecipients;
	/**
	 * Kept in text form only; the Calendar accessors convert on each call rather than holding a
	 * second copy.
	 */
	private String submissionTime;

	public SubmissionSetMetadata()
	{
		// The class is written out in full because the field named UUID hides the type name inside
		// this class, and java.util.UUID is not imported.
		this.UUID = "urn:uuid:" + java.util.UUID.randomUUID();
		// createUniqueID is public and can be overridden, so a subclass override runs here before
		// that subclass's own fields are initialised.
		this.uniqueID = createUniqueID();
	}

	/**
	 * @param uuid the entryUUID; no uniqueId is made
	 */
	protected SubmissionSetMetadata(String uuid)
	{
		// uniqueID stays null on this path; a caller that needs one sets it with setUniqueID, for
		// example from createUniqueID.
		this.UUID = uuid;
	}

	/**
	 * @return a new OID for a submission set uniqueId
	 */
	public String createUniqueID()
	{
		// Asks the shared OIDFactory instance for a new OID on every call and does not store it in
		// uniqueID.
		return OIDFactory.getInstance().newOID();
	}

	public String getUUID()
	{
		return UUID;
	}

	public void setUUID(String uuid)
	{
		this.UUID = uuid;
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
	}

	public String getSourceID()
	{
		return sourceID;
	}

	public void setSourceID(String sourceID)
	{
		this.sourceID = sourceID;
	}

	public String getPatientID()
	{
		return patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<AuthorMetadata> getAuthor()
	{
		return author;
	}

	public void setAuthor(List<AuthorMetadata> author)
	{
		this.author = author;
	}

	public IHEClassification getContentTypeCode()
	{
		return contentTypeCode;
	}

	public void setContentTypeCode(IHEClassification contentTypeCode)
	{
		this.contentTypeCode = contentTypeCode;
	}

	public List<IntendedRecipient> getIntendedRecipients()
	{
		return intendedRecipients;
	}

	public void setIntendedRecipients(List<IntendedRecipient> intendedRecipients)
	{
		this.intendedRecipients = intendedRecipients;
	}

	/** the submission time as DTM */
	public String getSubmissionTime()
	{
		return submissionTime;
	}

	public void setSubmissionTime(String submissionTime)
	{
		this.submissionTime = submissionTime;
	}

	public void setSubmissionTime(Calendar submissionTime)
	{
		// Stores the text that DateFormater produces, so getSubmissionTime afterwards returns that
		// formatted string.
		this.submissionTime = DateFormater.formatDate(submissionTime);
	}

	public Calendar getSubmissionTimeCalendar()
	{
		// Parses the stored text again on every call, so a value set through the String setter is
		// also read back through DateFormater.parseDate.
		return DateFormater.parseDate(submissionTime);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ":\n UUID=" + UUID + ", uniqueID=" + uniqueID + ", sourceID=" + sourceID + ", patientID=" + patientID
				+ "\n name=" + name + ", description=" + description + ", submissionTime=" + submissionTime + "\n contentTypeCode=" + contentTypeCode
				+ ", intendedRecipients=" + intendedRecipients + "\n author=" + author;
	}
}
