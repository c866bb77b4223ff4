/*
 * A mutable bean for one folder's metadata, built the same way as DocumentMetadata. The public
 * constructor makes a random urn:uuid entryUUID and asks the OID factory for a uniqueId; the
 * protected one keeps a given UUID and leaves uniqueId null. createFolder starts true, so a new
 * object describes a folder to be created, and it must be set false to refer to an existing one.
 * The code list is only stored, never created, so it stays null until set.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.util.OIDFactory;

import java.util.List;

/**
 * The metadata of an XDS folder (XDSFolder, IHE ITI TF-3 4.2.3.4). createFolder tells the
 * metadata creator whether the folder is new (it is then written with the submission) or exists
 * in the registry (only the documents are added to it). A new object gets a new entryUUID and a
 * new uniqueId (OID).
 */
public class FolderMetadata
{
	private String UUID;
	private String uniqueID;
	private String patientID;
	private String name;
	private String description;
	private List<IHEClassification> codeList;
	private String lastUpdateTime;
	/**
	 * Defaults to true, to go with the new UUID and uniqueId that the public constructor
	 * generates.
	 */
	private boolean createFolder = true;

	public FolderMetadata()
	{
		this.UUID = "urn:uuid:" + java.util.UUID.randomUUID();
		// This calls the overridable createUniqueID from the constructor, so a subclass override
		// runs before that subclass's field initialisers.
		this.uniqueID = createUniqueID();
	}

	/**
	 * @param uuid the entryUUID; no uniqueId is made
	 */
	protected FolderMetadata(String uuid)
	{
		this.UUID = uuid;
	}

	/**
	 * @return a new OID for a folder uniqueId
	 */
	public String createUniqueID()
	{
		// Returns a new OID on each call without touching uniqueID.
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

	public List<IHEClassification> getCodeList()
	{
		return codeList;
	}

	public void setCodeList(List<IHEClassification> codeList)
	{
		this.codeList = codeList;
	}

	/** the last update time (DTM), set by the registry */
	public String getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}

	public boolean isCreateFolder()
	{
		return createFolder;
	}

	public void setCreateFolder(boolean createFolder)
	{
		this.createFolder = createFolder;
	}

	@Override
	public String toString()
	{
		// Prints the fields directly, so an unset codeList shows as null.
		return getClass().getSimpleName() + ":\n UUID=" + UUID + ", uniqueID=" + uniqueID + ", patientID=" + patientID + ", createFolder=" + createFolder
				+ "\n name=" + name + ", description=" + description + ", lastUpdateTime=" + lastUpdateTime + ", codeList=" + codeList;
	}
}
