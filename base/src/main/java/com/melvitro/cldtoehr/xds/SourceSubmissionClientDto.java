/*
 * Groups one submission set, an optional folder and the documents to submit together. Each
 * document and the folder also carry their own submissionSet field, and nothing here links those
 * to this one, so whoever builds the bundle keeps them consistent.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * What an XDS source submits in one transaction: a submission set, optionally a folder, and documents.
 */
public class SourceSubmissionClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 28088634453062936L;

	public static final int DTO_DICT_INDEX = 4;

	private SubmissionSetClientDto submissionSet;
	/**
	 * Null when the submission adds no folder.
	 */
	private FolderClientDto folder;
	/**
	 * Null until set; stored by reference.
	 */
	private ArrayList<DocumentClientDto> documents;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public SubmissionSetClientDto getSubmissionSet()
	{
		return this.submissionSet;
	}

	public void setSubmissionSet(SubmissionSetClientDto submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	public FolderClientDto getFolder()
	{
		return this.folder;
	}

	public void setFolder(FolderClientDto folder)
	{
		this.folder = folder;
	}

	public ArrayList<DocumentClientDto> getDocuments()
	{
		return this.documents;
	}

	public void setDocuments(ArrayList<DocumentClientDto> documents)
	{
		this.documents = documents;
	}

}
