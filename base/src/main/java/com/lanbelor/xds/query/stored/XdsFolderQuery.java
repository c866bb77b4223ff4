/*
 * Builds the folder stored queries as DOM request documents: FindFolders by patient, status, last
 * update time and codes, and GetFolders by entryUUIDs, uniqueIds or logical ids. Each method first
 * checks its required arguments and then fills one fresh AdhocQueryBuilder, which it turns into
 * the returned Document. The class keeps no state, so its one shared instance can serve any number
 * of callers.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;

import org.w3c.dom.Document;

/**
 * Builds the stored queries (ITI-18 AdhocQueryRequest) about folders: FindFolders and GetFolders.
 */
public class XdsFolderQuery
{
	/**
	 * Built eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static final XdsFolderQuery instance = new XdsFolderQuery();

	private XdsFolderQuery()
	{
	}

	public static XdsFolderQuery getInstance()
	{
		return instance;
	}

	/**
	 * FindFolders.
	 * 
	 * @param patientID $XDSFolderPatientId, required
	 * @param lastUpdateTime {from, to} ($XDSFolderLastUpdateTimeFrom/To), either may be null; null
	 *            for none
	 * @param codeList $XDSFolderCodeList, may be null
	 * @param status $XDSFolderStatus, required
	 */
	public Document findFolders(String patientID, String[] lastUpdateTime, CodeQueryParameter codeList, String[] status, String homeCommunityID)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// Both checks run before any builder exists, so a missing patient id or status fails with
		// MissingQueryArgumentException and nothing is built.
		AdhocQueryBuilder.require(patientID, "$XDSFolderPatientId");
		AdhocQueryBuilder.require(status, "$XDSFolderStatus");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_FindFolders, homeCommunityID, "LeafClass");
		q.addString("$XDSFolderPatientId", patientID);
		// The bounds follow the array length: {from} sets only the From slot, and {from, to} sets
		// both; elements past index 1 are never read.
		if (lastUpdateTime != null && lastUpdateTime.length > 0)
			q.addTime("$XDSFolderLastUpdateTimeFrom", lastUpdateTime[0]);
		if (lastUpdateTime != null && lastUpdateTime.length > 1)
			q.addTime("$XDSFolderLastUpdateTimeTo", lastUpdateTime[1]);
		// Passed on even when null; the builder decides what an absent code list adds.
		q.addCodes("$XDSFolderCodeList", codeList);
		q.addStringList("$XDSFolderStatus", status);
		return q.getDocument();
	}

	/**
	 * GetFolders by entryUUIDs, uniqueIds or logical ids (one of them is required).
	 * 
	 * @param metadataLevel $MetadataLevel, may be null
	 */
	public Document getFolders(String[] uuids, String[] uniqueIDs, String[] logicalIDs, String metadataLevel, String homeCommunityID)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// At least one of the three id arrays must be non-null and non-empty: uuids {} with
		// uniqueIDs null and logicalIDs {"x"} passes, while three empty or null arrays throw
		// before any builder is made.
		if ((uuids == null || uuids.length == 0) && (uniqueIDs == null || uniqueIDs.length == 0) && (logicalIDs == null || logicalIDs.length == 0))
			throw new MissingQueryArgumentException("GetFolders needs $XDSFolderEntryUUID, $XDSFolderUniqueId or $XDSFolderLogicalID");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_GetFolders, homeCommunityID, "LeafClass");
		q.addStringList("$XDSFolderEntryUUID", uuids);
		q.addStringList("$XDSFolderUniqueId", uniqueIDs);
		q.addStringList("$XDSFolderLogicalID", logicalIDs);
		q.addTime("$MetadataLevel", metadataLevel);
		return q.getDocument();
	}
}
