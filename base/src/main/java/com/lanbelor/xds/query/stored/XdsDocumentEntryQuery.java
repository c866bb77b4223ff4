/*
 * Turns method arguments into ready query documents through AdhocQueryBuilder. Each method first
 * checks its required arguments with require, then creates the builder with the stored query id
 * and home community, adds one slot per given argument and returns the document. The shorter
 * findDocuments overloads only pass nulls on to the full one. The class holds no state, so its
 * single instance can be shared.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;

import org.w3c.dom.Document;

/**
 * Builds the stored queries (ITI-18 AdhocQueryRequest) about document entries: FindDocuments,
 * GetAll, GetDocuments and GetAssociations. Time parameters are DTM strings; a null parameter
 * is left out.
 */
public class XdsDocumentEntryQuery
{
	private static final XdsDocumentEntryQuery instance = new XdsDocumentEntryQuery();

	private XdsDocumentEntryQuery()
	{
	}

	public static XdsDocumentEntryQuery getInstance()
	{
		return instance;
	}

	/**
	 * FindDocuments.
	 * 
	 * @param patientID $XDSDocumentEntryPatientId, required
	 * @param status $XDSDocumentEntryStatus, required
	 */
	public Document findDocuments(String patientID, CodeQueryParameter classCodes, CodeQueryParameter practiceSettingCodes, String creationTimeFrom,
			String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo, CodeQueryParameter healthcareFacilityTypeCodes,
			CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes, String[] authorPersons, CodeQueryParameter formatCodes, String[] status)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// Passes null for the stop times and the entry type; the next overload then adds null type
		// codes and a null home community.
		return findDocuments(patientID, classCodes, practiceSettingCodes, creationTimeFrom, creationTimeTo, serviceStartTimeFrom, serviceStartTimeTo,
				healthcareFacilityTypeCodes, eventCodes, confidentialityCodes, authorPersons, formatCodes, status, null, null, null);
	}

	/**
	 * FindDocuments with service stop time and document entry type.
	 * 
	 * @param documentEntryType $XDSDocumentEntryType (stable and/or on-demand), null for stable
	 *            entries only
	 */
	public Document findDocuments(String patientID, CodeQueryParameter classCodes, CodeQueryParameter practiceSettingCodes, String creationTimeFrom,
			String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo, CodeQueryParameter healthcareFacilityTypeCodes,
			CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes, String[] authorPersons, CodeQueryParameter formatCodes, String[] status,
			String serviceStopTimeFrom, String serviceStopTimeTo, String[] documentEntryType) throws MissingQueryArgumentException, QueryCreationException
	{
		// The argument order changes here: typeCodes becomes the third argument, and the service
		// stop times move ahead of the facility codes. A call written for a shorter overload
		// therefore cannot be turned into a call to this one just by appending arguments.
		return findDocuments(patientID, classCodes, null, practiceSettingCodes, creationTimeFrom, creationTimeTo, serviceStartTimeFrom, serviceStartTimeTo,
				serviceStopTimeFrom, serviceStopTimeTo, healthcareFacilityTypeCodes, eventCodes, confidentialityCodes, authorPersons, formatCodes, status,
				documentEntryType, null);
	}

	/**
	 * FindDocuments with every parameter.
	 */
	public Document findDocuments(String patientID, CodeQueryParameter classCodes, CodeQueryParameter typeCodes, CodeQueryParameter practiceSettingCodes,
			String creationTimeFrom, String creationTimeTo, String serviceStartTimeFrom, String serviceStartTimeTo, String serviceStopTimeFrom,
			String serviceStopTimeTo, CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes, CodeQueryParameter confidentialityCodes,
			String[] authorPersons, CodeQueryParameter formatCodes, String[] status, String[] documentEntryType, String homeCommunityID)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// Checked before the builder exists, so a missing value throws
		// MissingQueryArgumentException without creating any document.
		AdhocQueryBuilder.require(patientID, "$XDSDocumentEntryPatientId");
		AdhocQueryBuilder.require(status, "$XDSDocumentEntryStatus");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_FindDocuments, homeCommunityID, "LeafClass");
		// The patient id goes out quoted, so P1 becomes 'P1'.
		q.addString("$XDSDocumentEntryPatientId", patientID);
		q.addCodes("$XDSDocumentEntryClassCode", classCodes);
		q.addCodes("$XDSDocumentEntryTypeCode", typeCodes);
		q.addCodes("$XDSDocumentEntryPracticeSettingCode", practiceSettingCodes);
		// Time bounds go out unquoted and only when non-empty; an open bound is simply left out.
		q.addTime("$XDSDocumentEntryCreationTimeFrom", creationTimeFrom);
		q.addTime("$XDSDocumentEntryCreationTimeTo", creationTimeTo);
		q.addTime("$XDSDocumentEntryServiceStartTimeFrom", serviceStartTimeFrom);
		q.addTime("$XDSDocumentEntryServiceStartTimeTo", serviceStartTimeTo);
		q.addTime("$XDSDocumentEntryServiceStopTimeFrom", serviceStopTimeFrom);
		q.addTime("$XDSDocumentEntryServiceStopTimeTo", serviceStopTimeTo);
		q.addCodes("$XDSDocumentEntryHealthcareFacilityTypeCode", healthcareFacilityTypeCodes);
		q.addCodes("$XDSDocumentEntryEventCodeList", eventCodes);
		q.addCodes("$XDSDocumentEntryConfidentialityCode", confidentialityCodes);
		// Author persons form one quoted list slot; a null or empty array adds no slot.
		q.addStringList("$XDSDocumentEntryAuthorPerson", authorPersons);
		q.addCodes("$XDSDocumentEntryFormatCode", formatCodes);
		// Status passed require above, so this slot is always present.
		q.addStringList("$XDSDocumentEntryStatus", status);
		// With null, no $XDSDocumentEntryType slot is sent.
		q.addStringList("$XDSDocumentEntryType", documentEntryType);
		return q.getDocument();
	}

	/**
	 * GetAll: every document entry, submission set, folder and association of the patient.
	 * 
	 * @param documentStatus $XDSDocumentEntryStatus, required
	 * @param submissionSetStatus $XDSSubmissionSetStatus, required
	 * @param folderStatus $XDSFolderStatus, required
	 * @param associationStatus $XDSAssociationStatus, may be null
	 */
	public Document getAll(String patientID, String[] documentStatus, String[] submissionSetStatus, String[] folderStatus, String[] associationStatus,
			CodeQueryParameter formatCodes, CodeQueryParameter confidentialityCodes, String homeCommunityID, String[] documentEntryType)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// GetAll names the patient slot $patientId rather than $XDSDocumentEntryPatientId; the
		// audit step in XdsConsumerRequest looks for both names.
		AdhocQueryBuilder.require(patientID, "$patientId");
		AdhocQueryBuilder.require(documentStatus, "$XDSDocumentEntryStatus");
		AdhocQueryBuilder.require(submissionSetStatus, "$XDSSubmissionSetStatus");
		AdhocQueryBuilder.require(folderStatus, "$XDSFolderStatus");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_GetAll, homeCommunityID, "LeafClass");
		q.addString("$patientId", patientID);
		q.addStringList("$XDSDocumentEntryStatus", documentStatus);
		q.addStringList("$XDSSubmissionSetStatus", submissionSetStatus);
		q.addStringList("$XDSFolderStatus", folderStatus);
		// Optional: association status, the code filters and the entry type are added only when
		// given.
		q.addStringList("$XDSAssociationStatus", associationStatus);
		q.addCodes("$XDSDocumentEntryFormatCode", formatCodes);
		q.addCodes("$XDSDocumentEntryConfidentialityCode", confidentialityCodes);
		q.addStringList("$XDSDocumentEntryType", documentEntryType);
		return q.getDocument();
	}

	/**
	 * GetDocuments by entryUUIDs or by uniqueIds (one of both is required).
	 */
	public Document getDocuments(String[] uuids, String[] uniqueIDs, String homeCommunityID) throws MissingQueryArgumentException, QueryCreationException
	{
		// Either list alone is enough; when both are given, both slots are written into the same
		// query.
		if ((uuids == null || uuids.length == 0) && (uniqueIDs == null || uniqueIDs.length == 0))
			throw new MissingQueryArgumentException("GetDocuments needs $XDSDocumentEntryEntryUUID or $XDSDocumentEntryUniqueId");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_GetDocuments, homeCommunityID, "LeafClass");
		q.addStringList("$XDSDocumentEntryEntryUUID", uuids);
		q.addStringList("$XDSDocumentEntryUniqueId", uniqueIDs);
		return q.getDocument();
	}

	/**
	 * GetAssociations of the objects with these entryUUIDs.
	 * 
	 * @param associationStatus $XDSAssociationStatus, may be null
	 * @param metadataLevel $MetadataLevel, may be null
	 */
	public Document getAssociations(String[] uuids, String[] associationStatus, String metadataLevel, String homeCommunityID)
			throws MissingQueryArgumentException, QueryCreationException
	{
		// A null or empty uuid array throws before the query is built.
		AdhocQueryBuilder.require(uuids, "$uuid");
		AdhocQueryBuilder q = new AdhocQueryBuilder(Identifier.SQ_GetAssociations, homeCommunityID, "LeafClass");
		q.addStringList("$uuid", uuids);
		q.addStringList("$XDSAssociationStatus", associationStatus);
		// Added through addTime, so the metadata level is written unquoted, as a bare value.
		q.addTime("$MetadataLevel", metadataLevel);
		return q.getDocument();
	}
}
