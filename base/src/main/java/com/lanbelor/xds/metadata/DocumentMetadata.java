/*
 * A mutable bean for one document entry's metadata. The public constructor assigns a random
 * urn:uuid entryUUID and asks the OID factory for a uniqueId. The protected one keeps a given UUID
 * and leaves uniqueId null. Times are stored only as text; each has a Calendar setter and getter
 * that convert through DateFormater. Size uses -1 for unknown. The reference id list is the only
 * collection created up front, and the event code list is created on the first add.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.util.DateFormater;
import com.lanbelor.xds.util.OIDFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The metadata of one XDS document entry (XDSDocumentEntry, IHE ITI TF-3 4.2.3.2). Times are kept
 * as XDS DTM strings (UTC, see DateFormater); a size below 0 means unknown. A new object gets a
 * new entryUUID ("urn:uuid:...") and a new uniqueId (OID).
 */
public class DocumentMetadata
{
	/**
	 * Because this field is named UUID, the constructors must write java.util.UUID fully qualified
	 * to reach the class.
	 */
	private String UUID;
	private String uniqueID;
	private String patientID;
	private String name;
	private String description;
	private List<AuthorMetadata> author;
	private IHEClassification classCode;
	private IHEClassification typeCode;
	private IHEClassification formatCode;
	private IHEClassification healthcareFacilityCode;
	private IHEClassification practiceSettingCode;
	private List<IHEClassification> confidentialityCode;
	private List<IHEClassification> eventCode;
	private MimeType mimeType;
	private String languageCode;
	private String legalAuthenticator;
	private String creationTime;
	private String serviceStartTime;
	private String serviceStopTime;
	private String sourceRecordTargetID;
	private List<String> sourceRecordTargetInfo;
	private String hash;
	/**
	 * Stays -1, meaning unknown, until a size is set; setSize(String) returns it to -1 for blank
	 * text.
	 */
	private int size = -1;
	private String repositoryUniqueID;
	private String URI;
	private String parentDocumentID;
	private String parentDocumentRelationship;
	/**
	 * Created eagerly, unlike the other lists, so getReferenceIdList returns a list unless null
	 * was set.
	 */
	private List<String> referenceIdList = new ArrayList<String>();

	public DocumentMetadata()
	{
		// The random UUID text gets the urn:uuid: prefix, so the value can serve directly as an
		// entryUUID.
		this.UUID = "urn:uuid:" + java.util.UUID.randomUUID();
		// This calls the overridable createUniqueID from the constructor, so a subclass override
		// runs before that subclass's own field initialisers.
		this.uniqueID = createUniqueID();
	}

	/**
	 * @param uuid the entryUUID; no uniqueId is made
	 */
	protected DocumentMetadata(String uuid)
	{
		// uniqueID stays null until setUniqueID is called.
		this.UUID = uuid;
	}

	/**
	 * @return a new OID for a document uniqueId
	 */
	public String createUniqueID()
	{
		// Each call draws a new OID from the shared factory and leaves this object's uniqueID
		// unchanged.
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

	public String getPatientID()
	{
		return patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	/** the title */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** the comments */
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the stored list or null. Unlike AuthorMetadata there is no lazy creation, so callers
	 * must check for null.
	 */
	public List<AuthorMetadata> getAuthor()
	{
		return author;
	}

	public void setAuthor(List<AuthorMetadata> author)
	{
		this.author = author;
	}

	public IHEClassification getClassCode()
	{
		return classCode;
	}

	public void setClassCode(IHEClassification classCode)
	{
		this.classCode = classCode;
	}

	public IHEClassification getTypeCode()
	{
		return typeCode;
	}

	public void setTypeCode(IHEClassification typeCode)
	{
		this.typeCode = typeCode;
	}

	public IHEClassification getFormatCode()
	{
		return formatCode;
	}

	public void setFormatCode(IHEClassification formatCode)
	{
		this.formatCode = formatCode;
	}

	public IHEClassification getHealthcareFacilityCode()
	{
		return healthcareFacilityCode;
	}

	public void setHealthcareFacilityCode(IHEClassification healthcareFacilityCode)
	{
		this.healthcareFacilityCode = healthcareFacilityCode;
	}

	public IHEClassification getPracticeSettingCode()
	{
		return practiceSettingCode;
	}

	public void setPracticeSettingCode(IHEClassification practiceSettingCode)
	{
		this.practiceSettingCode = practiceSettingCode;
	}

	public List<IHEClassification> getConfidentialityCode()
	{
		// May be null, since nothing creates this list automatically.
		return confidentialityCode;
	}

	public void setConfidentialityCode(List<IHEClassification> confidentialityCode)
	{
		this.confidentialityCode = confidentialityCode;
	}

	public List<IHEClassification> getEventCode()
	{
		return eventCode;
	}

	public void setEventCode(List<IHEClassification> eventCode)
	{
		this.eventCode = eventCode;
	}

	/**
	 * Creates the list on first use, so adding works whether or not setEventCode was called. A
	 * list passed to setEventCode is added to directly, so it must be modifiable.
	 */
	public void addEventCode(IHEClassification code)
	{
		if (eventCode == null)
			eventCode = new ArrayList<IHEClassification>();
		eventCode.add(code);
	}

	public MimeType getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(MimeType mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}

	public String getLegalAuthenticator()
	{
		return legalAuthenticator;
	}

	public void setLegalAuthenticator(String legalAuthenticator)
	{
		this.legalAuthenticator = legalAuthenticator;
	}

	/** the creation time as DTM */
	public String getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(String creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * Only the DTM text from DateFormater is kept. getCreationTimeCalendar reparses that text and
	 * does not hand back this Calendar.
	 */
	public void setCreationTime(Calendar creationTime)
	{
		this.creationTime = DateFormater.formatDate(creationTime);
	}

	public Calendar getCreationTimeCalendar()
	{
		// Parses the stored text on every call. What a null or malformed time gives is up to
		// DateFormater.
		return DateFormater.parseDate(creationTime);
	}

	public String getServiceStartTime()
	{
		return serviceStartTime;
	}

	public void setServiceStartTime(String serviceStartTime)
	{
		this.serviceStartTime = serviceStartTime;
	}

	/**
	 * Uses the same text-only storage as the creation time.
	 */
	public void setServiceStartTime(Calendar serviceStartTime)
	{
		this.serviceStartTime = DateFormater.formatDate(serviceStartTime);
	}

	public Calendar getServiceStartTimeCalendar()
	{
		return DateFormater.parseDate(serviceStartTime);
	}

	public String getServiceStopTime()
	{
		return serviceStopTime;
	}

	public void setServiceStopTime(String serviceStopTime)
	{
		this.serviceStopTime = serviceStopTime;
	}

	/**
	 * Uses the same text-only storage as the creation time.
	 */
	public void setServiceStopTime(Calendar serviceStopTime)
	{
		this.serviceStopTime = DateFormater.formatDate(serviceStopTime);
	}

	public Calendar getServiceStopTimeCalendar()
	{
		return DateFormater.parseDate(serviceStopTime);
	}

	/** sourcePatientId */
	public String getSourceRecordTargetID()
	{
		return sourceRecordTargetID;
	}

	public void setSourceRecordTargetID(String sourceRecordTargetID)
	{
		this.sourceRecordTargetID = sourceRecordTargetID;
	}

	/** sourcePatientInfo ("PID-3|...", "PID-5|...", ...) */
	public List<String> getSourceRecordTargetInfo()
	{
		return sourceRecordTargetInfo;
	}

	public void setSourceRecordTargetInfo(List<String> sourceRecordTargetInfo)
	{
		this.sourceRecordTargetInfo = sourceRecordTargetInfo;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	/**
	 * @return the size in bytes, -1 if unknown
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * @param size the size as text; null or an empty text makes it unknown
	 */
	public void setSize(String size)
	{
		// For example, " 1024 " gives 1024, and "" or null gives -1. Text that is not a whole
		// number makes Integer.parseInt throw NumberFormatException before the assignment, so the
		// old size stays.
		this.size = size == null || size.trim().length() == 0 ? -1 : Integer.parseInt(size.trim());
	}

	public String getRepositoryUniqueID()
	{
		return repositoryUniqueID;
	}

	public void setRepositoryUniqueID(String repositoryUniqueID)
	{
		this.repositoryUniqueID = repositoryUniqueID;
	}

	public String getURI()
	{
		return URI;
	}

	public void setURI(String uri)
	{
		this.URI = uri;
	}

	/** the entryUUID of the document this one relates to (replaces, appends, ...) */
	public String getParentDocumentID()
	{
		return parentDocumentID;
	}

	public void setParentDocumentID(String parentDocumentID)
	{
		this.parentDocumentID = parentDocumentID;
	}

	/**
	 * @return the relation to the parent document, short ("RPLC") or as association type
	 */
	public String getParentDocumentRelationship()
	{
		return parentDocumentRelationship;
	}

	/**
	 * Stored as given, short or full. Identifier.toAssociationType turns a short form such as RPLC
	 * into the full association type.
	 */
	public void setParentDocumentRelationship(String parentDocumentRelationship)
	{
		this.parentDocumentRelationship = parentDocumentRelationship;
	}

	public List<String> getReferenceIdList()
	{
		return referenceIdList;
	}

	/**
	 * After null is set here, getReferenceIdList returns null and toString prints null.
	 */
	public void setReferenceIdList(List<String> referenceIdList)
	{
		this.referenceIdList = referenceIdList;
	}

	@Override
	public String toString()
	{
		// Reads the fields directly, so it shows the stored DTM text and a size of -1 without
		// converting them.
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(":\n");
		sb.append(" UUID=").append(UUID).append(", uniqueID=").append(uniqueID).append(", patientID=").append(patientID).append('\n');
		sb.append(" name=").append(name).append(", description=").append(description).append(", mimeType=").append(mimeType).append('\n');
		sb.append(" classCode=").append(classCode).append(", typeCode=").append(typeCode).append(", formatCode=").append(formatCode).append('\n');
		sb.append(" healthcareFacilityCode=").append(healthcareFacilityCode).append(", practiceSettingCode=").append(practiceSettingCode).append('\n');
		sb.append(" confidentialityCode=").append(confidentialityCode).append(", eventCode=").append(eventCode).append('\n');
		sb.append(" creationTime=").append(creationTime).append(", serviceStartTime=").append(serviceStartTime).append(", serviceStopTime=").append(serviceStopTime).append('\n');
		sb.append(" languageCode=").append(languageCode).append(", legalAuthenticator=").append(legalAuthenticator).append('\n');
		sb.append(" sourceRecordTargetID=").append(sourceRecordTargetID).append(", sourceRecordTargetInfo=").append(sourceRecordTargetInfo).append('\n');
		sb.append(" hash=").append(hash).append(", size=").append(size).append(", repositoryUniqueID=").append(repositoryUniqueID).append(", URI=").append(URI).append('\n');
		sb.append(" parentDocumentID=").append(parentDocumentID).append(", parentDocumentRelationship=").append(parentDocumentRelationship).append('\n');
		sb.append(" author=").append(author).append(", referenceIdList=").append(referenceIdList);
		return sb.toString();
	}
}
