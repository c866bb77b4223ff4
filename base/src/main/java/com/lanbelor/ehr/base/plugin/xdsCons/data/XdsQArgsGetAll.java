/*
 * Holds the optional GetAll filters: status arrays for documents, submission sets and folders,
 * plus confidentiality and format code lists. Each value is null until set, kept by reference and
 * not checked. toString joins all five values in declaration order.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Arguments of the stored query GetAll.
 */
public class XdsQArgsGetAll implements Serializable
{
	private static final long serialVersionUID = 5175157524444551L;

	/**
	 * Arrays returned by these getters are the stored arrays themselves, so editing an element
	 * changes the arguments.
	 */
	private String[] documentStatus;
	private String[] submissionStatus;
	private String[] folderStatus;
	private ArrayList<IHEClassificationClientDto> confidentialityCodes;
	private ArrayList<IHEClassificationClientDto> formatCodes;

	public String[] getDocumentStatus()
	{
		return this.documentStatus;
	}

	public void setDocumentStatus(String[] documentStatus)
	{
		this.documentStatus = documentStatus;
	}

	public String[] getSubmissionStatus()
	{
		return this.submissionStatus;
	}

	public void setSubmissionStatus(String[] submissionStatus)
	{
		this.submissionStatus = submissionStatus;
	}

	public String[] getFolderStatus()
	{
		return this.folderStatus;
	}

	public void setFolderStatus(String[] folderStatus)
	{
		this.folderStatus = folderStatus;
	}

	public ArrayList<IHEClassificationClientDto> getConfidentialityCodes()
	{
		return this.confidentialityCodes;
	}

	public void setConfidentialityCodes(ArrayList<IHEClassificationClientDto> confidentialityCodes)
	{
		this.confidentialityCodes = confidentialityCodes;
	}

	public ArrayList<IHEClassificationClientDto> getFormatCodes()
	{
		return this.formatCodes;
	}

	public void setFormatCodes(ArrayList<IHEClassificationClientDto> formatCodes)
	{
		this.formatCodes = formatCodes;
	}

	@Override
	public String toString()
	{
		// The three status arrays print as default array text (type and hash code), not their
		// contents; only the two lists show their entries.
		return "XdsQArgsGetAll[" + "documentStatus=" + documentStatus + ", " + "submissionStatus=" + submissionStatus + ", " + "folderStatus=" + folderStatus + ", " + "confidentialityCodes=" + confidentialityCodes + ", " + "formatCodes=" + formatCodes + "]";
	}
}
