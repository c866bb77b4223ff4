/*
 * Carries the metadata of one XDS document entry, and optionally its content as bytes, in plain
 * fields with getters and setters and no validation. Coded metadata is held as
 * IHEClassificationClientDto objects, authors as AuthorMetadataClientDto, and the entry can
 * reference the SubmissionSetClientDto it belongs to. The same type is listed by
 * SourceSubmissionClientDto, FolderClientDto and PatientContentClientDto, so one instance may be
 * reachable from several containers at once. No field is derived from another: size and hash are
 * not computed from bytes.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import java.util.ArrayList;

/**
 * An XDS document entry, optionally with its content (bytes). Times are HL7 timestamps (yyyyMMddHHmmss).
 */
public class DocumentClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 1576660502443479L;

	/**
	 * Index 1 in DtoInfoFacEHR, so createDto(1) builds an empty document.
	 */
	public static final int DTO_DICT_INDEX = 1;

	/**
	 * UUID and uniqueId are separate fields; nothing here fills one from the other or checks that
	 * they agree.
	 */
	private String UUID;
	private String uniqueId;
	/**
	 * A plain string, not linked to EhrPIDClientDto; its format is left to whoever sets it.
	 */
	private String patientId;
	private String name;
	private String description;
	private String mimeType;
	private String languageCode;
	private String legalAuthenticator;
	/**
	 * The creation and service times are strings that are never parsed, so a value in the wrong
	 * format passes through unchanged.
	 */
	private String creationTime;
	private String serviceStartTime;
	private String serviceStopTime;
	/**
	 * hash and size are set independently of bytes, so setBytes leaves both untouched and they can
	 * disagree with the content.
	 */
	private String hash;
	/**
	 * A boxed Integer, so null means unset rather than zero bytes.
	 */
	private Integer size;
	private String repositoryUniqueId;
	private String homeCommunityId;
	private String availabilityStatus;
	/**
	 * The parent ID and the relationship are set separately; neither is checked against the other.
	 */
	private String parentDocumentId;
	private String parentDocumentRelationShip;
	private String sourceRecordTargetId;
	/**
	 * Both string lists are null until set.
	 */
	private ArrayList<String> sourceRecordTargetInfo;
	private ArrayList<String> referenceIdList;
	/**
	 * Null until setAuthor. There is no adder here, unlike SubmissionSetClientDto.addAuthor.
	 */
	private ArrayList<AuthorMetadataClientDto> author;
	/**
	 * classCode, formatCode, healthcareFacilityCode, practiceSettingCode and typeCode hold one
	 * code each, while confidentialityCode and eventCode are lists.
	 */
	private IHEClassificationClientDto classCode;
	private ArrayList<IHEClassificationClientDto> confidentialityCode;
	private ArrayList<IHEClassificationClientDto> eventCode;
	private IHEClassificationClientDto formatCode;
	private IHEClassificationClientDto healthcareFacilityCode;
	private IHEClassificationClientDto practiceSettingCode;
	private IHEClassificationClientDto typeCode;
	/**
	 * Only a reference. The set itself does not list its documents, so the link runs one way.
	 */
	private SubmissionSetClientDto submissionSet;
	/**
	 * May be null when only metadata travels. The array is stored and returned by reference, so
	 * later writes to it change this DTO's content.
	 */
	private byte[] bytes;
	/**
	 * A primitive that defaults to false when never set.
	 */
	private boolean selfXca;
	/**
	 * loaderUri and flag are free strings; no value is interpreted here.
	 */
	private String loaderUri;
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

	public String getMimeType()
	{
		return this.mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getLanguageCode()
	{
		return this.languageCode;
	}

	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}

	public String getLegalAuthenticator()
	{
		return this.legalAuthenticator;
	}

	public void setLegalAuthenticator(String legalAuthenticator)
	{
		this.legalAuthenticator = legalAuthenticator;
	}

	public String getCreationTime()
	{
		return this.creationTime;
	}

	public void setCreationTime(String creationTime)
	{
		this.creationTime = creationTime;
	}

	public String getServiceStartTime()
	{
		return this.serviceStartTime;
	}

	public void setServiceStartTime(String serviceStartTime)
	{
		this.serviceStartTime = serviceStartTime;
	}

	public String getServiceStopTime()
	{
		return this.serviceStopTime;
	}

	public void setServiceStopTime(String serviceStopTime)
	{
		this.serviceStopTime = serviceStopTime;
	}

	public String getHash()
	{
		return this.hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	/**
	 * May return null when the size was never set; unboxing it directly would throw
	 * NullPointerException.
	 */
	public Integer getSize()
	{
		return this.size;
	}

	public void setSize(Integer size)
	{
		this.size = size;
	}

	public String getRepositoryUniqueId()
	{
		return this.repositoryUniqueId;
	}

	public void setRepositoryUniqueId(String repositoryUniqueId)
	{
		this.repositoryUniqueId = repositoryUniqueId;
	}

	public String getHomeCommunityId()
	{
		return this.homeCommunityId;
	}

	public void setHomeCommunityId(String homeCommunityId)
	{
		this.homeCommunityId = homeCommunityId;
	}

	public String getAvailabilityStatus()
	{
		return this.availabilityStatus;
	}

	public void setAvailabilityStatus(String availabilityStatus)
	{
		this.availabilityStatus = availabilityStatus;
	}

	public String getParentDocumentId()
	{
		return this.parentDocumentId;
	}

	public void setParentDocumentId(String parentDocumentId)
	{
		this.parentDocumentId = parentDocumentId;
	}

	public String getParentDocumentRelationShip()
	{
		return this.parentDocumentRelationShip;
	}

	public void setParentDocumentRelationShip(String parentDocumentRelationShip)
	{
		this.parentDocumentRelationShip = parentDocumentRelationShip;
	}

	public String getSourceRecordTargetId()
	{
		return this.sourceRecordTargetId;
	}

	public void setSourceRecordTargetId(String sourceRecordTargetId)
	{
		this.sourceRecordTargetId = sourceRecordTargetId;
	}

	public ArrayList<String> getSourceRecordTargetInfo()
	{
		return this.sourceRecordTargetInfo;
	}

	public void setSourceRecordTargetInfo(ArrayList<String> sourceRecordTargetInfo)
	{
		this.sourceRecordTargetInfo = sourceRecordTargetInfo;
	}

	public ArrayList<String> getReferenceIdList()
	{
		return this.referenceIdList;
	}

	public void setReferenceIdList(ArrayList<String> referenceIdList)
	{
		this.referenceIdList = referenceIdList;
	}

	public ArrayList<AuthorMetadataClientDto> getAuthor()
	{
		return this.author;
	}

	public void setAuthor(ArrayList<AuthorMetadataClientDto> author)
	{
		this.author = author;
	}

	public IHEClassificationClientDto getClassCode()
	{
		return this.classCode;
	}

	public void setClassCode(IHEClassificationClientDto classCode)
	{
		this.classCode = classCode;
	}

	public ArrayList<IHEClassificationClientDto> getConfidentialityCode()
	{
		return this.confidentialityCode;
	}

	public void setConfidentialityCode(ArrayList<IHEClassificationClientDto> confidentialityCode)
	{
		this.confidentialityCode = confidentialityCode;
	}

	public ArrayList<IHEClassificationClientDto> getEventCode()
	{
		return this.eventCode;
	}

	public void setEventCode(ArrayList<IHEClassificationClientDto> eventCode)
	{
		this.eventCode = eventCode;
	}

	public IHEClassificationClientDto getFormatCode()
	{
		return this.formatCode;
	}

	public void setFormatCode(IHEClassificationClientDto formatCode)
	{
		this.formatCode = formatCode;
	}

	public IHEClassificationClientDto getHealthcareFacilityCode()
	{
		return this.healthcareFacilityCode;
	}

	public void setHealthcareFacilityCode(IHEClassificationClientDto healthcareFacilityCode)
	{
		this.healthcareFacilityCode = healthcareFacilityCode;
	}

	public IHEClassificationClientDto getPracticeSettingCode()
	{
		return this.practiceSettingCode;
	}

	public void setPracticeSettingCode(IHEClassificationClientDto practiceSettingCode)
	{
		this.practiceSettingCode = practiceSettingCode;
	}

	public IHEClassificationClientDto getTypeCode()
	{
		return this.typeCode;
	}

	public void setTypeCode(IHEClassificationClientDto typeCode)
	{
		this.typeCode = typeCode;
	}

	public SubmissionSetClientDto getSubmissionSet()
	{
		return this.submissionSet;
	}

	public void setSubmissionSet(SubmissionSetClientDto submissionSet)
	{
		this.submissionSet = submissionSet;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getBytes()
	{
		return this.bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public boolean isSelfXca()
	{
		return this.selfXca;
	}

	public void setSelfXca(boolean selfXca)
	{
		this.selfXca = selfXca;
	}

	public String getLoaderUri()
	{
		return this.loaderUri;
	}

	public void setLoaderUri(String loaderUri)
	{
		this.loaderUri = loaderUri;
	}

	public String getFlag()
	{
		return this.flag;
	}

	public void setFlag(String flag)
	{
		this.flag = flag;
	}

}
