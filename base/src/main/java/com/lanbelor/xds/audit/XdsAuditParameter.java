/*
 * Holds the values that one XDS audit record needs. XdsAudit reads them through the getters and
 * leaves out any participant whose getter returns null. Device and user are fixed at construction;
 * the rest can be set later by the request that knows them.
 */
package com.lanbelor.xds.audit;

import com.melvitro.log.base.ParticipantObject;

/**
 * What the ATNA audit record of an XDS transaction names: the device (audit source), the user,
 * the patient and, for queries, the query as participant object. The XDS requests fill in the
 * destination URL and the submission set or document they sent.
 */
public class XdsAuditParameter
{
	/**
	 * XdsAudit passes this to send, to setAuditSource and to the source participant.
	 */
	private final String device;
	private final String userID;
	private final String userName;
	private String patientID;
	private ParticipantObject participantObject;
	private String destinationUrl;
	private String submissionSetUID;
	private String[] documentUIDs;

	/**
	 * @param device the auditing device or component (audit source id)
	 * @param userID the user, may be null
	 * @param userName the user's name, may be null
	 * @param patientID the patient (CX), may be null
	 */
	public XdsAuditParameter(String device, String userID, String userName, String patientID)
	{
		this.device = device;
		this.userID = userID;
		this.userName = userName;
		this.patientID = patientID;
	}

	public String getDevice()
	{
		return device;
	}

	public String getUserID()
	{
		return userID;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPatientID()
	{
		return patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	/** the query (stored query id, request) of a query audit, null if not given */
	public ParticipantObject getParticipantObject()
	{
		return participantObject;
	}

	public void setParticipantObject(ParticipantObject participantObject)
	{
		this.participantObject = participantObject;
	}

	public String getDestinationUrl()
	{
		return destinationUrl;
	}

	public void setDestinationUrl(String destinationUrl)
	{
		this.destinationUrl = destinationUrl;
	}

	public String getSubmissionSetUID()
	{
		return submissionSetUID;
	}

	public void setSubmissionSetUID(String submissionSetUID)
	{
		this.submissionSetUID = submissionSetUID;
	}

	/**
	 * Returns the stored array itself, so later changes to it show up in the audit record.
	 */
	public String[] getDocumentUIDs()
	{
		return documentUIDs;
	}

	public void setDocumentUIDs(String[] documentUIDs)
	{
		this.documentUIDs = documentUIDs;
	}

	@Override
	public String toString()
	{
		// Leaves out the user name, query, submission set and documents; XdsAudit puts this text
		// into its warnings.
		return "XdsAuditParameter[" + device + ", user " + userID + ", patient " + patientID + ", destination " + destinationUrl + "]";
	}
}
