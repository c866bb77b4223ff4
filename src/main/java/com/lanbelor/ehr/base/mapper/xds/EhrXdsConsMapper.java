/*
 * Converts XDS registry query results into client DTOs and back. In the forward direction,
 * mapPatientContentToDto fans out to the document, folder and submission set mappers, XdsMapper
 * handles the conversions of single attributes, and the optional validator is applied to every
 * document and folder, including documents nested in folders. In the backward direction, the
 * DTO-to-item methods reuse EhrXdsSrcMapper for the shared fields and then add what only query
 * items carry: home community, status and submission set. The class holds no state. Null input
 * gives null output, except in the patient content mapper, which gives empty lists.
 */
package com.lanbelor.ehr.base.mapper.xds;

import com.lanbelor.ehr.base.mapper.xds.interfaces.EhrXdsDocValidatorI;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps what an XDS consumer query found (XDS query items) to the client DTOs, and client DTOs back
 * to query items (e.g. to answer a query with them). A validator, when given, flags each document
 * and folder for the client and gives each document its loader URI.
 */
public abstract class EhrXdsConsMapper
{
	/**
	 * @param validator flags documents and folders, may be null
	 * @param t transaction, may be null
	 * @return the documents, folders (with their documents) and submission sets
	 */
	public static PatientContentClientDto mapPatientContentToDto(PatientContent pc, EhrXdsDocValidatorI validator, Transaction t) throws Exception
	{
		// The three lists are set before the null check, so even a null query result yields empty
		// lists rather than nulls.
		PatientContentClientDto dto = new PatientContentClientDto();
		dto.setDocuments(new ArrayList<DocumentClientDto>());
		dto.setFolders(new ArrayList<FolderClientDto>());
		dto.setSubmissionSets(new ArrayList<SubmissionSetClientDto>());
		if (pc == null)
			return dto;
		// A null DocumentItem in the query list becomes a null element in the DTO list, because
		// mapDocumentToDto returns null for it.
		for (DocumentItem d : pc.getDocuments())
			dto.getDocuments().add(mapDocumentToDto(d, validator, t));
		for (FolderItem f : pc.getFolders())
			dto.getFolders().add(mapFolderToDto(f, validator, t));
		for (SubmissionSetItem s : pc.getSubmissionSets())
			dto.getSubmissionSets().add(mapSubSetToDto(s));
		// The transaction receives only this summary of the counts; the nested mappers take it as
		// a parameter and write nothing to it.
		if (t != null)
			t.addFine("EhrXdsConsMapper.mapPatientContentToDto: " + dto.getDocuments().size() + " documents, " + dto.getFolders().size() + " folders, "
					+ dto.getSubmissionSets().size() + " submission sets");
		return dto;
	}

	/**
	 * @return the document entry as DTO (null for null), flagged by the validator
	 */
	public static DocumentClientDto mapDocumentToDto(DocumentItem doc, EhrXdsDocValidatorI validator, Transaction t) throws Exception
	{
		if (doc == null)
			return null;
		DocumentClientDto dto = new DocumentClientDto();
		dto.setUUID(doc.getUUID());
		dto.setUniqueId(doc.getUniqueID());
		dto.setPatientId(doc.getPatientID());
		dto.setName(doc.getName());
		dto.setDescription(doc.getDescription());
		dto.setAuthor(XdsMapper.mapAuthorMetadataToDto(doc.getAuthor()));
		dto.setClassCode(XdsMapper.mapIHEClassificationToDto(doc.getClassCode()));
		dto.setTypeCode(XdsMapper.mapIHEClassificationToDto(doc.getTypeCode()));
		dto.setFormatCode(XdsMapper.mapIHEClassificationToDto(doc.getFormatCode()));
		dto.setHealthcareFacilityCode(XdsMapper.mapIHEClassificationToDto(doc.getHealthcareFacilityCode()));
		dto.setPracticeSettingCode(XdsMapper.mapIHEClassificationToDto(doc.getPracticeSettingCode()));
		dto.setConfidentialityCode(XdsMapper.mapIHEClassificationsToDtos(doc.getConfidentialityCode()));
		dto.setEventCode(XdsMapper.mapIHEClassificationsToDtos(doc.getEventCode()));
		dto.setMimeType(doc.getMimeType() == null ? null : doc.getMimeType().getMimeType());
		dto.setLanguageCode(doc.getLanguageCode());
		dto.setLegalAuthenticator(doc.getLegalAuthenticator());
		dto.setCreationTime(doc.getCreationTime());
		dto.setServiceStartTime(doc.getServiceStartTime());
		dto.setServiceStopTime(doc.getServiceStopTime());
		dto.setSourceRecordTargetId(doc.getSourceRecordTargetID());
		// Copied through list, so the DTO never shares the query item's list; null stays null.
		dto.setSourceRecordTargetInfo(list(doc.getSourceRecordTargetInfo()));
		dto.setHash(doc.getHash());
		// A size of zero or less counts as unknown: 0 gives null, and 2048 gives 2048.
		dto.setSize(doc.getSize() > 0 ? Integer.valueOf(doc.getSize()) : null);
		dto.setRepositoryUniqueId(doc.getRepositoryUniqueID());
		dto.setParentDocumentId(doc.getParentDocumentID());
		dto.setParentDocumentRelationShip(doc.getParentDocumentRelationship());
		dto.setReferenceIdList(list(doc.getReferenceIdList()));
		dto.setHomeCommunityId(doc.getHomeCommunityID());
		dto.setAvailabilityStatus(doc.getDocumentStatus());
		// The submission set is mapped without the validator or the transaction.
		dto.setSubmissionSet(mapSubSetToDto(doc.getSubmissionSet()));
		// The validator steps run only after every metadata field is copied, so they see the
		// complete DTO.
		if (validator != null)
		{
			dto.setSelfXca(validator.isSelfXca());
			validator.flagDoc(dto);
			validator.createLoaderUri(dto);
		}
		return dto;
	}

	/**
	 * @return the folder as DTO with its documents (null for null), flagged by the validator
	 */
	public static FolderClientDto mapFolderToDto(FolderItem folder, EhrXdsDocValidatorI validator, Transaction t) throws Exception
	{
		if (folder == null)
			return null;
		FolderClientDto dto = new FolderClientDto();
		dto.setUUID(folder.getUUID());
		dto.setUniqueId(folder.getUniqueID());
		dto.setPatientId(folder.getPatientID());
		dto.setName(folder.getName());
		dto.setDescription(folder.getDescription());
		dto.setLastUpdateTime(folder.getLastUpdateTime());
		dto.setCodeList(XdsMapper.mapIHEClassificationsToDtos(folder.getCodeList()));
		dto.setHomeCommunityId(folder.getHomeCommunityID());
		// Items from a query describe folders that already exist, so the create-folder flag is
		// always false here.
		dto.setCreateFolder(Boolean.FALSE);
		dto.setSubmissionSet(mapSubSetToDto(folder.getSubmissionSet()));
		ArrayList<DocumentClientDto> docs = new ArrayList<DocumentClientDto>();
		// Documents in a folder pass through the same validator, so they are flagged and get
		// loader URIs just like top-level documents.
		if (folder.getDocuments() != null)
			for (DocumentItem d : folder.getDocuments())
				docs.add(mapDocumentToDto(d, validator, t));
		dto.setDocuments(docs);
		// The folder is flagged only after its documents have been mapped and flagged.
		if (validator != null)
			validator.flagFolder(dto);
		return dto;
	}

	/**
	 * @return the submission set as DTO, null for null
	 */
	public static SubmissionSetClientDto mapSubSetToDto(SubmissionSetMetadata ss)
	{
		if (ss == null)
			return null;
		SubmissionSetClientDto dto = new SubmissionSetClientDto();
		dto.setUUID(ss.getUUID());
		dto.setUniqueId(ss.getUniqueID());
		dto.setSourceId(ss.getSourceID());
		dto.setPatientId(ss.getPatientID());
		dto.setName(ss.getName());
		dto.setDescription(ss.getDescription());
		dto.setAuthor(XdsMapper.mapAuthorMetadataToDto(ss.getAuthor()));
		dto.setContentTypeCode(XdsMapper.mapIHEClassificationToDto(ss.getContentTypeCode()));
		dto.setIntendedRecipient(XdsMapper.mapIntendedRecipientsToDtos(ss.getIntendedRecipients()));
		// The Calendar becomes a Date; a missing submission time stays null.
		dto.setSubmissionTime(ss.getSubmissionTimeCalendar() == null ? null : ss.getSubmissionTimeCalendar().getTime());
		// Only query items carry a home community; other submission set metadata leaves it unset.
		if (ss instanceof SubmissionSetItem)
			dto.setHomeCommunityId(((SubmissionSetItem) ss).getHomeCommunityID());
		return dto;
	}

	/**
	 * @return the document entry as query item (null for null), with home community, status and
	 *         submission set
	 */
	public static DocumentItem mapDtoToDocumentItem(DocumentClientDto doc) throws Exception
	{
		// A null result from EhrXdsSrcMapper ends the mapping with null.
		DocumentItem di = EhrXdsSrcMapper.mapDocument(doc);
		if (di == null)
			return null;
		di.setHomeCommunityID(doc.getHomeCommunityId());
		// A null status leaves whatever status EhrXdsSrcMapper set.
		if (doc.getAvailabilityStatus() != null)
			di.setDocumentStatus(doc.getAvailabilityStatus());
		if (doc.getSubmissionSet() != null)
			di.setSubmissionSet(EhrXdsSrcMapper.mapSubSet(doc.getSubmissionSet(), null));
		return di;
	}

	/**
	 * @return the folder as query item with its documents (null for null)
	 */
	public static FolderItem mapDtoToFolder(FolderClientDto folder) throws Exception
	{
		FolderItem fi = EhrXdsSrcMapper.mapFolder(folder);
		if (fi == null)
			return null;
		fi.setHomeCommunityID(folder.getHomeCommunityId());
		if (folder.getSubmissionSet() != null)
			fi.setSubmissionSet(EhrXdsSrcMapper.mapSubSet(folder.getSubmissionSet(), null));
		// Without a DTO document list, the item keeps whatever documents EhrXdsSrcMapper gave it.
		if (folder.getDocuments() != null)
		{
			List<DocumentItem> docs = new ArrayList<DocumentItem>();
			// Each nested document goes through mapDtoToDocumentItem, so it also gets its home
			// community, status and submission set.
			for (DocumentClientDto d : folder.getDocuments())
				docs.add(mapDtoToDocumentItem(d));
			fi.setDocuments(docs);
		}
		return fi;
	}

	private static ArrayList<String> list(List<String> l)
	{
		// Makes a copy, so the DTO and the query item never share a mutable list.
		return l == null ? null : new ArrayList<String>(l);
	}
}
