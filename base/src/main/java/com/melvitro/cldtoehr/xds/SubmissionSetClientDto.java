/*
 * Holds the metadata of one XDS submission set: identifiers, patient, name, a content type code,
 * authors and intended recipients. submissionTime is a java.util.Date, unlike the string times in
 * DocumentClientDto and FolderClientDto. Authors can be appended through addAuthor, which creates
 * the list on first use, while intended recipients are set only as a whole list. Documents and
 * folders point to a set through their own submissionSet field.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;
import java.util.Date;

/**
 * An XDS submission set.
 */
public class SubmissionSetClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 87775742534119606L;

	/**
	 * Index 3 in DtoInfoFacEHR, so createDto(3) builds an empty set.
	 */
	public static final int DTO_DICT_INDEX = 3;

	private String UUID;
	private String uniqueId;
	private String sourceId;
	private String patientId;
	private String name;
	private String description;
	/**
	 * A mutable Date stored and returned by reference, so changing the caller's Date changes this
	 * DTO.
	 */
	private Date submissionTime;
	/**
	 * One code only, unlike the author and recipient lists.
	 */
	private IHEClassificationClientDto contentTypeCode;
	private ArrayList<AuthorMetadataClientDto> author;
	/**
	 * Null until setIntendedRecipient is called, because no adder exists.
	 */
	private ArrayList<IntendedRecipientClientDto> intendedRecipient;
	private String homeCommunityId;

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

	public String getSourceId()
	{
		return this.sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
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

	public Date getSubmissionTime()
	{
		return this.submissionTime;
	}

	public void setSubmissionTime(Date submissionTime)
	{
		this.submissionTime = submissionTime;
	}

	public IHEClassificationClientDto getContentTypeCode()
	{
		return this.contentTypeCode;
	}

	public void setContentTypeCode(IHEClassificationClientDto contentTypeCode)
	{
		this.contentTypeCode = contentTypeCode;
	}

	public ArrayList<AuthorMetadataClientDto> getAuthor()
	{
		return this.author;
	}

	public void setAuthor(ArrayList<AuthorMetadataClientDto> author)
	{
		this.author = author;
	}

	public ArrayList<IntendedRecipientClientDto> getIntendedRecipient()
	{
		return this.intendedRecipient;
	}

	public void setIntendedRecipient(ArrayList<IntendedRecipientClientDto> intendedRecipient)
	{
		this.intendedRecipient = intendedRecipient;
	}

	public String getHomeCommunityId()
	{
		return this.homeCommunityId;
	}

	public void setHomeCommunityId(String homeCommunityId)
	{
		this.homeCommunityId = homeCommunityId;
	}

	/**
	 * Appends in call order and accepts null and duplicates. After setAuthor(null), the next call
	 * starts a new list.
	 */
	public void addAuthor(AuthorMetadataClientDto a)
	{
		if (this.author == null)
			this.author = new ArrayList<AuthorMetadataClientDto>();
		this.author.add(a);
	}
}
