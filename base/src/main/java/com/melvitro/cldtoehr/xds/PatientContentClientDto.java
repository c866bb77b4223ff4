/*
 * Bundles the documents, folders and submission sets found for a patient as three separate lists.
 * Nothing here links the lists, so a document may appear in documents and again inside a folder's
 * own list.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * What an XDS query found for a patient: documents, folders and submission sets.
 */
public class PatientContentClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 40321296507678156L;

	public static final int DTO_DICT_INDEX = 5;

	/**
	 * Each list is null until set, so callers must check for null before iterating.
	 */
	private ArrayList<DocumentClientDto> documents;
	private ArrayList<FolderClientDto> folders;
	private ArrayList<SubmissionSetClientDto> submissionSets;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public ArrayList<DocumentClientDto> getDocuments()
	{
		return this.documents;
	}

	public void setDocuments(ArrayList<DocumentClientDto> documents)
	{
		this.documents = documents;
	}

	public ArrayList<FolderClientDto> getFolders()
	{
		return this.folders;
	}

	public void setFolders(ArrayList<FolderClientDto> folders)
	{
		this.folders = folders;
	}

	public ArrayList<SubmissionSetClientDto> getSubmissionSets()
	{
		return this.submissionSets;
	}

	public void setSubmissionSets(ArrayList<SubmissionSetClientDto> submissionSets)
	{
		this.submissionSets = submissionSets;
	}

}
