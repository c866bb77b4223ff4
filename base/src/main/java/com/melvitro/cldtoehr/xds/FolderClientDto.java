/*
 * Holds an XDS folder's metadata, its codes, its submission set and the documents it holds.
 * createFolder is a nullable Boolean that isCreateFolderBooleanValue reduces to a plain boolean,
 * treating null as false. Codes can be appended through addCodeList, which creates the list on
 * first use, while documents are set only as a whole list.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * An XDS folder with the documents it holds.
 */
public class FolderClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 62278036505013545L;

	public static final int DTO_DICT_INDEX = 2;

	private String UUID;
	private String uniqueId;
	private String patientId;
	private String name;
	private String description;
	/**
	 * A string, kept unparsed like the time fields of DocumentClientDto.
	 */
	private String lastUpdateTime;
	/**
	 * Null until setCodeList or the first addCodeList.
	 */
	private ArrayList<IHEClassificationClientDto> codeList;
	private SubmissionSetClientDto submissionSet;
	/**
	 * There is no adder, so getDocuments returns null until setDocuments is called.
	 */
	private ArrayList<DocumentClientDto> documents;
	/**
	 * Three states: null, TRUE and FALSE. getCreateFolder returns the raw value for callers that
	 * must tell unset from false.
	 */
	private Boolean createFolder;
	private String homeCommunityId;
	private String flag;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getUUID()
	{
		return this.UUID;
	}

	public void setUUID(String UUID)
	{
		this.UUID = UUID;
	}

	public String getUniqueId()
	{
		return this.uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public String getPatientId()
	{
		return this.patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLastUpdateTime()
	{
		return this.lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}

	public ArrayList<IHEClassificationClientDto> getCodeList()
	{
		return this.codeList;
	}

	public void setCodeList(ArrayList<IHEClassificationClientDto> codeList)
	{
		this.codeList = codeList;
	}

	public SubmissionSetClientDto getSubmissionSet()
	{
		return this.submissionSet;
	}

	public void setSubmissionSet(SubmissionSetClientDto submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	public ArrayList<DocumentClientDto> getDocuments()
	{
		return this.documents;
	}

	public void setDocuments(ArrayList<DocumentClientDto> documents)
	{
		this.documents = documents;
	}

	public Boolean getCreateFolder()
	{
		return this.createFolder;
	}

	public void setCreateFolder(Boolean createFolder)
	{
		this.createFolder = createFolder;
	}

	public String getHomeCommunityId()
	{
		return this.homeCommunityId;
	}

	public void setHomeCommunityId(String homeCommunityId)
	{
		this.homeCommunityId = homeCommunityId;
	}

	public String getFlag()
	{
		return this.flag;
	}

	public void setFlag(String flag)
	{
		this.flag = flag;
	}

	/**
	 * Appends in call order and accepts null and duplicates. After setCodeList(null), the next
	 * call starts a new list.
	 */
	public void addCodeList(IHEClassificationClientDto code)
	{
		if (this.codeList == null)
			this.codeList = new ArrayList<IHEClassificationClientDto>();
		this.codeList.add(code);
	}

	/**
	 * @return true only if the folder is to be created (not an existing one)
	 */
	public boolean isCreateFolderBooleanValue()
	{
		// The null check short-circuits before unboxing, which would throw NullPointerException.
		// null gives false, FALSE gives false and TRUE gives true.
		return this.createFolder != null && this.createFolder.booleanValue();
	}
}
