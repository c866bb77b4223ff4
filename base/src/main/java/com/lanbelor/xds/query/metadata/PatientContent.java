/*
 * Container for one parsed result. The item lists start empty and have no setters, so they are
 * filled by adding to the lists the getters return. Items in the lists refer to each other
 * directly; this class only stores them and looks up documents by entryUUID.
 */
package com.lanbelor.xds.query.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything one query result (or submission) holds, parsed and linked: document entries,
 * folders, submission sets and associations, plus the registry errors of the response.
 */
public class PatientContent
{
	private String patientID;
	private String status;
	private List<DocumentItem> documents = new ArrayList<DocumentItem>();
	private List<FolderItem> folders = new ArrayList<FolderItem>();
	private List<SubmissionSetItem> submissionSets = new ArrayList<SubmissionSetItem>();
	private List<AssociationItem> associations = new ArrayList<AssociationItem>();
	/**
	 * Each entry is an array {errorCode, codeContext, severity, location}, the same shape
	 * QueryFailedException takes.
	 */
	private List<String[]> registryErrors = new ArrayList<String[]>();

	public PatientContent()
	{
	}

	/** the patient of the documents (the first patient id found), null if none */
	public String getPatientID()
	{
		return patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	/** the response status, null for a submission */
	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public List<DocumentItem> getDocuments()
	{
		return documents;
	}

	public List<FolderItem> getFolders()
	{
		return folders;
	}

	public List<SubmissionSetItem> getSubmissionSets()
	{
		return submissionSets;
	}

	public List<AssociationItem> getAssociations()
	{
		return associations;
	}

	/**
	 * @return the registry errors of the response, each {errorCode, codeContext, severity,
	 *         location}
	 */
	public List<String[]> getRegistryErrors()
	{
		return registryErrors;
	}

	/**
	 * @return the document with this entryUUID, null if none
	 */
	public DocumentItem getDocument(String uuid)
	{
		// A linear search that returns the first match. Entries with a null UUID are skipped, and
		// a null argument finds nothing because equals(null) is false.
		for (DocumentItem d : documents)
			if (d.getUUID() != null && d.getUUID().equals(uuid))
				return d;
		return null;
	}

	@Override
	public String toString()
	{
		// Gives counts only; the items themselves are not printed.
		return "PatientContent[" + patientID + ", status " + status + ", documents " + documents.size() + ", folders " + folders.size() + ", submissionSets "
				+ submissionSets.size() + ", associations " + associations.size() + ", errors " + registryErrors.size() + "]";
	}
}
